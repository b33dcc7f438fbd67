/*
 * Answer to file/upload. result.imageUrl holds the uploaded picture's address; result is null when
 * the server's JSON has no result object.
 */
package com.torsazo.companion.account.network.api;

public class FileUploadResponseBean extends ResponseBean {
    private Result result;

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public static class Result {
        private String imageUrl;

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }
    }
}
