/*
 * One compression job for CompressManager: the source, its type (1 image, 3 video), the limits
 * (maxSize in KB, minimum width and height, quality) and, once done, the output path.
 */
package com.evsavel.mediapicker.utils.compress;

public class CompressTaskModel {
    public String sourcePath;
    public String outputPath;
    public int type;
    public int quality;
    public int maxSize;
    public int minWidth;
    public int minHeight;

    public static class CompressTaskModelBuilder {
        public final CompressTaskModel taskModel = new CompressTaskModel();

        public CompressTaskModelBuilder(String sourcePath, int type) {
            taskModel.sourcePath = sourcePath;
            taskModel.type = type;
        }
    }
}
