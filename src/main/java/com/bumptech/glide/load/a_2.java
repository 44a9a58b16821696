/*
 * Finds an image's orientation or its type by asking each ImageHeaderParser in list order until
 * one gives a known answer. There are three public entry points per question, for a parcel file
 * descriptor rewinder, an InputStream or a ByteBuffer. Each wraps the per-parser read in a g_2 or
 * h_2 callback that puts the source back at its start after every attempt, so each parser sees the
 * data from the beginning. The callbacks go to d (orientation, -1 when unknown) or h
 * (ImageType.UNKNOWN when unknown), which hold the shared loop.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.util.ByteBufferUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public abstract class a_2 {

    /**
     * Each attempt rewinds the descriptor and opens a fresh buffered stream on it. The finally
     * block releases the pooled buffer and rewinds again, so the next parser, and any later reader
     * of the descriptor, starts at offset zero even when getOrientation throws.
     */
    public static int a(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool)
            throws IOException {
        a_2.g_2 operation = new a_2.g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                RecyclableBufferedInputStream reader = null;

                int orientation;
                try {
                    reader = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    orientation = parser.getOrientation(reader, byteArrayPool);
                } finally {
                    if (reader != null) {
                        reader.release();
                    }

                    rewinder.rewindAndGet();
                }

                return orientation;
            }
        };
        return d(parsers, operation);
    }

    /**
     * A null stream yields -1 without consulting any parser. A stream without mark support is
     * wrapped in a RecyclableBufferedInputStream so that reset works.
     */
    public static int b(List<ImageHeaderParser> parsers, InputStream is, final ArrayPool byteArrayPool) throws IOException {
        if (is == null) {
            return -1;
        } else {
            final InputStream markedStream;
            if (is.markSupported()) {
                markedStream = is;
            } else {
                markedStream = new RecyclableBufferedInputStream(is, byteArrayPool);
            }

            // reset after each parser returns the stream to this mark. By the InputStream
            // contract, reset is only guaranteed to succeed if a parser reads no more than this
            // many bytes past the mark.
            markedStream.mark(5242880);
            a_2.g_2 operation = new a_2.g_2() {
                @Override
                public int a(ImageHeaderParser parser) throws IOException {
                    try {
                        return parser.getOrientation(markedStream, byteArrayPool);
                    } finally {
                        markedStream.reset();
                    }
                }
            };
            return d(parsers, operation);
        }
    }

    /**
     * ByteBufferUtil.rewind after each parser puts the position back at the start, so the next
     * parser does not see a partly consumed buffer; a null buffer yields -1.
     */
    public static int c(List<ImageHeaderParser> parsers, final ByteBuffer toParse, final ArrayPool byteArrayPool) throws IOException {
        if (toParse == null) {
            return -1;
        } else {
            a_2.g_2 operation = new a_2.g_2() {
                @Override
                public int a(ImageHeaderParser parser) throws IOException {
                    try {
                        return parser.getOrientation(toParse, byteArrayPool);
                    } finally {
                        ByteBufferUtil.rewind(toParse);
                    }
                }
            };
            return d(parsers, operation);
        }
    }

    /**
     * Returns the first result other than -1, so list order is priority order and later parsers
     * are not called once one answers. An empty list, or every parser answering -1, gives -1. An
     * IOException from any parser stops the search and propagates.
     */
    private static int d(List<ImageHeaderParser> parsers, a_2.g_2 operation) throws IOException {
        int size = parsers.size();

        for(int i = 0; i < size; ++i) {
            ImageHeaderParser parser = parsers.get(i);
            int result = operation.a(parser);
            if (result != -1) {
                return result;
            }
        }

        return -1;
    }

    /**
     * Uses the same rewind-per-attempt scheme as the orientation variant, but calls getType, which
     * takes no buffer pool.
     */
    public static ImageHeaderParser.ImageType e(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool) throws IOException {
        a_2.h_2 operation = new a_2.h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                RecyclableBufferedInputStream reader = null;

                ImageHeaderParser.ImageType type;
                try {
                    reader = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    type = parser.getType(reader);
                } finally {
                    if (reader != null) {
                        reader.release();
                    }

                    rewinder.rewindAndGet();
                }

                return type;
            }
        };
        return h(parsers, operation);
    }

    /**
     * Null input gives UNKNOWN; otherwise the stream is marked and reset exactly as in the
     * orientation stream variant.
     */
    public static ImageHeaderParser.ImageType f(List<ImageHeaderParser> parsers, InputStream is, final ArrayPool byteArrayPool) throws IOException {
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        } else {
            final InputStream markedStream;
            if (is.markSupported()) {
                markedStream = is;
            } else {
                markedStream = new RecyclableBufferedInputStream(is, byteArrayPool);
            }

            markedStream.mark(5242880);
            a_2.h_2 operation = new a_2.h_2() {
                @Override
                public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                    try {
                        return parser.getType(markedStream);
                    } finally {
                        markedStream.reset();
                    }
                }
            };
            return h(parsers, operation);
        }
    }

    public static ImageHeaderParser.ImageType g(List<ImageHeaderParser> parsers, final ByteBuffer toParse) throws IOException {
        if (toParse == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        } else {
            a_2.h_2 operation = new a_2.h_2() {
                @Override
                public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                    try {
                        return parser.getType(toParse);
                    } finally {
                        ByteBufferUtil.rewind(toParse);
                    }
                }
            };
            return h(parsers, operation);
        }
    }

    /**
     * Mirrors d with ImageType.UNKNOWN as the no-answer value: the first type other than UNKNOWN
     * wins, and an empty list gives UNKNOWN.
     */
    private static ImageHeaderParser.ImageType h(List<ImageHeaderParser> parsers, a_2.h_2 operation) throws IOException {
        int size = parsers.size();

        for(int i = 0; i < size; ++i) {
            ImageHeaderParser parser = parsers.get(i);
            ImageHeaderParser.ImageType result = operation.a(parser);
            if (result != ImageHeaderParser.ImageType.UNKNOWN) {
                return result;
            }
        }

        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Per-parser step for the type search; each implementation here leaves its source rewound for
     * the next call.
     */
    private interface h_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException;
    }

    /**
     * Per-parser step for the orientation search; -1 means this parser could not tell.
     */
    private interface g_2 {
        int a(ImageHeaderParser parser) throws IOException;
    }
}
