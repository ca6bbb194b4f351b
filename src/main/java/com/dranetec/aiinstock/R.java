package com.dranetec.aiinstock;

public final class R {}
