/*
 * Overrides body and contentType, so the request sends the file's raw bytes as image/jpeg instead
 * of the bean's JSON, posted to file/upload.
 */
package com.torsazo.companion.account.network.api;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Uploads file (the avatar JPEG) as the request body. */
public class FileUploadRequestBean extends RequestBean<FileUploadResponseBean> {
    /**
     * Kept out of JSON serialization; the file reaches the server only through body().
     */
    @JSONField(serialize = false)
    public File file;

    @Override
    public String restMethod() {
        return "file/upload";
    }

    @Override
    public byte[] body() {
        // A read failure sends an empty body; a null file throws a NullPointerException, which
        // this catch does not handle.
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return new byte[0];
        }
    }

    @Override
    public String contentType() {
        return "image/jpeg";
    }
}
