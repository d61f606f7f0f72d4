package com.zendalia.deviceinfo.data.network
