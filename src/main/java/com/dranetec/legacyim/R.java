package com.dranetec.legacyim;

public final class R {}
