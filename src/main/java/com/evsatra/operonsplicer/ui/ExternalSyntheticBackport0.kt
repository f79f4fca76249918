package com.evsatra.operonsplicer.ui
