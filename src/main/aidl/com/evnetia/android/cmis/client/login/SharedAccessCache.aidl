package com.evnetia.android.cmis.client.login;

parcelable SharedAccessCache.AccessInfo;
