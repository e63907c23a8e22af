/*
 * Decodes the downloaded bytes into a Bitmap as the request's result; BitmapFactory yields null
 * when the bytes are not a decodable image.
 */
package com.pr.software.beppegrillo.asyncFramework.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public abstract class HttpGetImageRunnableExecutor extends HttpGetRunnableExecutorBase<Bitmap> {

    public HttpGetImageRunnableExecutor(String url) {
        super(url);
    }

    @Override
    public void doProcessData(byte[] uncompressedBuffer) {

        mObject = BitmapFactory.decodeByteArray(uncompressedBuffer, 0, uncompressedBuffer.length);
    }
}
