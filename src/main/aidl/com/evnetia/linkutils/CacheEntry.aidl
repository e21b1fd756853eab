package com.evnetia.linkutils;

parcelable CacheEntry;
