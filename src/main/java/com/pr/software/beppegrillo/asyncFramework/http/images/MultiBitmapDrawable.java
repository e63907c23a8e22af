/*
 * A BitmapDrawable subtype that adds no fields or behaviour.
 */
package com.pr.software.beppegrillo.asyncFramework.http.images;

import android.graphics.drawable.BitmapDrawable;

public class MultiBitmapDrawable extends BitmapDrawable {
}
