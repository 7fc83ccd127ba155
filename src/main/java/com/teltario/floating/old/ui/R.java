package com.teltario.floating.old.ui;

public final class R {
}
