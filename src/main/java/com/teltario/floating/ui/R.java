package com.teltario.floating.ui;

public final class R {
}
