package com.evnetia.android.cmis.client.auth.access;

parcelable SharedAccessEntry;
