/*
 * webp_reverse.c - native library "webp_reverse" (JNI over libwebp, libwebpdemux, libwebpmux).
 *
 * Backs the native methods of:
 *   fun.norletro.andanylo.WebpDecoder
 *     int getFramesCount(byte[])              frame count (1 for a still WebP), -1 on invalid data
 *     WebpFrameIndex buildFrameIndex(byte[])  (frameCount, canvasWidth, canvasHeight), null on invalid data
 *     int decodeFrameAt(byte[], int, Bitmap)  draws the composited canvas at a 1-based frame index
 *                                             (clamped to [1, frameCount]) through Bitmap.setPixels;
 *                                             0 on success, a negative status on error
 *   fun.norletro.andanylo.WebPReverser
 *     byte[] reverseWebP(String)              the animation at that path with its frames in reverse order,
 *                                             null on error
 *
 * The Bitmap is filled through its Java methods (getWidth, getHeight, setPixels), not the NDK's
 * AndroidBitmap API, so the library also works on a plain JVM host (Robolectric). An exception thrown by
 * one of those Java methods is left pending for the caller.
 */

#define _POSIX_C_SOURCE 200809L /* fileno */

#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#include <webp/decode.h>
#include <webp/demux.h>
#include <webp/encode.h>
#include <webp/mux.h>

/* Status codes of decodeFrameAt. */
#define STATUS_OK 0
#define STATUS_BAD_ARGUMENT (-1)
#define STATUS_INVALID_DATA (-2)
#define STATUS_DECODE_FAILED (-3)
#define STATUS_OUT_OF_MEMORY (-4)
#define STATUS_JAVA_ERROR (-5)

/* Status used by getFramesCount for unreadable data. */
#define FRAMES_INVALID (-1)

#define LOSSY_QUALITY 90.0f

/* Borrows the contents of a Java byte[] (read only). Returns NULL for a null or empty array, or when the
 * VM cannot provide the elements (an OutOfMemoryError is then pending). Give the pointer back with
 * release_bytes, which uses JNI_ABORT since nothing is written. */
static const uint8_t* borrow_bytes(JNIEnv* env, jbyteArray array, size_t* size_out) {
    jsize length;
    jbyte* elements;

    *size_out = 0;
    if (array == NULL) return NULL;
    length = (*env)->GetArrayLength(env, array);
    if (length <= 0) return NULL;
    elements = (*env)->GetByteArrayElements(env, array, NULL);
    if (elements == NULL) return NULL;
    *size_out = (size_t)length;
    return (const uint8_t*)elements;
}

static void release_bytes(JNIEnv* env, jbyteArray array, const uint8_t* bytes) {
    if (bytes != NULL) (*env)->ReleaseByteArrayElements(env, array, (jbyte*)bytes, JNI_ABORT);
}

/* Reads a whole regular file into a malloc'ed buffer. Returns NULL if it cannot be read or is empty. */
static uint8_t* read_file(const char* path, size_t* size_out) {
    FILE* file;
    struct stat status;
    size_t length;
    uint8_t* data = NULL;

    *size_out = 0;
    file = fopen(path, "rb");
    if (file == NULL) return NULL;
    if (fstat(fileno(file), &status) != 0 || !S_ISREG(status.st_mode) || status.st_size <= 0 ||
        (uint64_t)status.st_size > (uint64_t)SIZE_MAX) {
        goto done;
    }
    length = (size_t)status.st_size;
    data = (uint8_t*)malloc(length);
    if (data == NULL) goto done;
    if (fread(data, 1, length, file) != length) {
        free(data);
        data = NULL;
        goto done;
    }
    *size_out = length;
done:
    fclose(file);
    return data;
}

/* Opens an animation decoder producing non-premultiplied RGBA, or returns NULL on invalid data. */
static WebPAnimDecoder* new_anim_decoder(const uint8_t* bytes, size_t size) {
    WebPAnimDecoderOptions options;
    WebPData data;

    if (!WebPAnimDecoderOptionsInit(&options)) return NULL;
    options.color_mode = MODE_RGBA;
    options.use_threads = 0;
    data.bytes = bytes;
    data.size = size;
    return WebPAnimDecoderNew(&data, &options);
}

/* Whether every frame of the WebP is VP8L (lossless) coded. */
static int all_frames_lossless(const uint8_t* bytes, size_t size) {
    WebPData data;
    WebPDemuxer* demux;
    WebPIterator iter;
    int lossless = 0;

    data.bytes = bytes;
    data.size = size;
    demux = WebPDemux(&data);
    if (demux == NULL) return 0;
    if (WebPDemuxGetFrame(demux, 1, &iter)) {
        lossless = 1;
        do {
            WebPBitstreamFeatures features;
            if (WebPGetFeatures(iter.fragment.bytes, iter.fragment.size, &features) != VP8_STATUS_OK ||
                features.format != 2) {
                lossless = 0;
                break;
            }
        } while (WebPDemuxNextFrame(&iter));
        WebPDemuxReleaseIterator(&iter);
    }
    WebPDemuxDelete(demux);
    return lossless;
}

/* ---------------------------------------------------------------------------------------------------- */
/* WebpDecoder                                                                                          */

JNIEXPORT jint JNICALL
Java_fun_norletro_andanylo_WebpDecoder_getFramesCount(JNIEnv* env, jclass clazz, jbyteArray fileBytes) {
    size_t size;
    const uint8_t* bytes;
    WebPData data;
    WebPDemuxer* demux;
    jint count;

    (void)clazz;
    bytes = borrow_bytes(env, fileBytes, &size);
    if (bytes == NULL) return FRAMES_INVALID;
    data.bytes = bytes;
    data.size = size;
    demux = WebPDemux(&data);
    if (demux == NULL) {
        release_bytes(env, fileBytes, bytes);
        return FRAMES_INVALID;
    }
    count = (jint)WebPDemuxGetI(demux, WEBP_FF_FRAME_COUNT);
    WebPDemuxDelete(demux);
    release_bytes(env, fileBytes, bytes);
    return count;
}

JNIEXPORT jobject JNICALL
Java_fun_norletro_andanylo_WebpDecoder_buildFrameIndex(JNIEnv* env, jclass clazz, jbyteArray fileBytes) {
    size_t size;
    const uint8_t* bytes;
    WebPData data;
    WebPDemuxer* demux;
    uint32_t count, width, height;
    jclass indexClass;
    jmethodID constructor;
    jobject index;

    (void)clazz;
    bytes = borrow_bytes(env, fileBytes, &size);
    if (bytes == NULL) return NULL;
    data.bytes = bytes;
    data.size = size;
    demux = WebPDemux(&data);
    if (demux == NULL) {
        release_bytes(env, fileBytes, bytes);
        return NULL;
    }
    count = WebPDemuxGetI(demux, WEBP_FF_FRAME_COUNT);
    width = WebPDemuxGetI(demux, WEBP_FF_CANVAS_WIDTH);
    height = WebPDemuxGetI(demux, WEBP_FF_CANVAS_HEIGHT);
    WebPDemuxDelete(demux);
    release_bytes(env, fileBytes, bytes);
    if (count == 0 || width == 0 || height == 0) return NULL;

    indexClass = (*env)->FindClass(env, "fun/norletro/andanylo/WebpDecoder$WebpFrameIndex");
    if (indexClass == NULL) return NULL;
    constructor = (*env)->GetMethodID(env, indexClass, "<init>", "(III)V");
    if (constructor == NULL) {
        (*env)->DeleteLocalRef(env, indexClass);
        return NULL;
    }
    index = (*env)->NewObject(env, indexClass, constructor, (jint)count, (jint)width, (jint)height);
    (*env)->DeleteLocalRef(env, indexClass);
    return index;
}

JNIEXPORT jint JNICALL
Java_fun_norletro_andanylo_WebpDecoder_decodeFrameAt(JNIEnv* env, jclass clazz, jbyteArray fileBytes,
                                                     jint frameIndex, jobject bitmap) {
    jclass bitmapClass;
    jmethodID getWidth, getHeight, setPixels;
    jint bitmapWidth, bitmapHeight;
    size_t size;
    const uint8_t* bytes = NULL;
    WebPAnimDecoder* decoder = NULL;
    WebPAnimInfo info;
    uint8_t* canvas = NULL;
    jint* pixels = NULL;
    jintArray pixelArray = NULL;
    int target, current, timestamp;
    int copyWidth, copyHeight, x, y;
    jint status = STATUS_OK;

    (void)clazz;
    if (fileBytes == NULL || bitmap == NULL) return STATUS_BAD_ARGUMENT;

    bitmapClass = (*env)->GetObjectClass(env, bitmap);
    getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
    getHeight = getWidth ? (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I") : NULL;
    setPixels = getHeight ? (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V") : NULL;
    (*env)->DeleteLocalRef(env, bitmapClass);
    if (setPixels == NULL) return STATUS_JAVA_ERROR;
    bitmapWidth = (*env)->CallIntMethod(env, bitmap, getWidth);
    if ((*env)->ExceptionCheck(env)) return STATUS_JAVA_ERROR;
    bitmapHeight = (*env)->CallIntMethod(env, bitmap, getHeight);
    if ((*env)->ExceptionCheck(env)) return STATUS_JAVA_ERROR;
    if (bitmapWidth <= 0 || bitmapHeight <= 0) return STATUS_BAD_ARGUMENT;

    bytes = borrow_bytes(env, fileBytes, &size);
    if (bytes == NULL) return (*env)->ExceptionCheck(env) ? STATUS_OUT_OF_MEMORY : STATUS_INVALID_DATA;
    decoder = new_anim_decoder(bytes, size);
    if (decoder == NULL || !WebPAnimDecoderGetInfo(decoder, &info) || info.frame_count == 0) {
        status = STATUS_INVALID_DATA;
        goto cleanup;
    }

    /* Frame indices are 1-based, as in WebPDemuxGetFrame. */
    target = frameIndex < 1 ? 1 : frameIndex;
    if ((uint32_t)target > info.frame_count) target = (int)info.frame_count;
    for (current = 0; current < target; ++current) {
        if (!WebPAnimDecoderHasMoreFrames(decoder) || !WebPAnimDecoderGetNext(decoder, &canvas, &timestamp)) {
            status = STATUS_DECODE_FAILED;
            goto cleanup;
        }
    }

    copyWidth = (int)info.canvas_width < bitmapWidth ? (int)info.canvas_width : bitmapWidth;
    copyHeight = (int)info.canvas_height < bitmapHeight ? (int)info.canvas_height : bitmapHeight;
    pixels = (jint*)malloc((size_t)copyWidth * (size_t)copyHeight * sizeof(jint));
    if (pixels == NULL) {
        status = STATUS_OUT_OF_MEMORY;
        goto cleanup;
    }
    for (y = 0; y < copyHeight; ++y) {
        const uint8_t* src = canvas + (size_t)y * info.canvas_width * 4;
        jint* dst = pixels + (size_t)y * copyWidth;
        for (x = 0; x < copyWidth; ++x, src += 4) {
            /* RGBA bytes -> Android's non-premultiplied ARGB colour int. */
            dst[x] = (jint)(((uint32_t)src[3] << 24) | ((uint32_t)src[0] << 16) |
                            ((uint32_t)src[1] << 8) | (uint32_t)src[2]);
        }
    }
    /* The canvas belongs to the decoder, which reads from the borrowed bytes: both go before calling Java. */
    WebPAnimDecoderDelete(decoder);
    decoder = NULL;
    release_bytes(env, fileBytes, bytes);
    bytes = NULL;

    pixelArray = (*env)->NewIntArray(env, copyWidth * copyHeight);
    if (pixelArray == NULL) {
        status = STATUS_OUT_OF_MEMORY;
        goto cleanup;
    }
    (*env)->SetIntArrayRegion(env, pixelArray, 0, copyWidth * copyHeight, pixels);
    free(pixels);
    pixels = NULL;
    (*env)->CallVoidMethod(env, bitmap, setPixels, pixelArray, 0, copyWidth, 0, 0, copyWidth, copyHeight);
    if ((*env)->ExceptionCheck(env)) status = STATUS_JAVA_ERROR;
    (*env)->DeleteLocalRef(env, pixelArray);

cleanup:
    free(pixels);
    if (decoder != NULL) WebPAnimDecoderDelete(decoder);
    release_bytes(env, fileBytes, bytes);
    return status;
}

/* ---------------------------------------------------------------------------------------------------- */
/* WebPReverser                                                                                         */

/* Encodes the frames (canvas-sized RGBA, each 'frameSize' bytes) in reverse order. Returns 1 and fills
 * 'out' (to be released with WebPDataClear) on success. */
static int encode_reversed(const WebPAnimInfo* info, const uint8_t* frames, size_t frameSize,
                           const int* durations, int lossless, WebPData* out) {
    WebPAnimEncoderOptions encoderOptions;
    WebPAnimEncoder* encoder = NULL;
    WebPConfig config;
    WebPPicture picture;
    int pictureReady = 0;
    int timestamp = 0;
    int ok = 0;
    int i;

    WebPDataInit(out);
    if (!WebPAnimEncoderOptionsInit(&encoderOptions) || !WebPConfigInit(&config)) return 0;
    encoderOptions.anim_params.loop_count = (int)info->loop_count;
    encoderOptions.anim_params.bgcolor = info->bgcolor;
    if (lossless) {
        config.lossless = 1;
        config.quality = 75.0f; /* compression effort for lossless */
    } else {
        config.lossless = 0;
        config.quality = LOSSY_QUALITY;
    }
    if (!WebPValidateConfig(&config)) return 0;

    encoder = WebPAnimEncoderNew((int)info->canvas_width, (int)info->canvas_height, &encoderOptions);
    if (encoder == NULL) return 0;
    if (!WebPPictureInit(&picture)) goto done;
    picture.use_argb = 1;
    picture.width = (int)info->canvas_width;
    picture.height = (int)info->canvas_height;
    pictureReady = 1;

    for (i = (int)info->frame_count - 1; i >= 0; --i) {
        if (!WebPPictureImportRGBA(&picture, frames + (size_t)i * frameSize, (int)info->canvas_width * 4)) {
            goto done;
        }
        if (!WebPAnimEncoderAdd(encoder, &picture, timestamp, &config)) goto done;
        timestamp += durations[i];
    }
    /* A NULL frame closes the animation and sets the duration of the last added frame. */
    if (!WebPAnimEncoderAdd(encoder, NULL, timestamp, NULL)) goto done;
    if (!WebPAnimEncoderAssemble(encoder, out)) goto done;
    ok = 1;

done:
    if (pictureReady) WebPPictureFree(&picture);
    WebPAnimEncoderDelete(encoder);
    if (!ok) WebPDataClear(out);
    return ok;
}

JNIEXPORT jbyteArray JNICALL
Java_fun_norletro_andanylo_WebPReverser_reverseWebP(JNIEnv* env, jobject thiz, jstring webpPath) {
    const char* path;
    size_t size;
    uint8_t* bytes = NULL;
    WebPAnimDecoder* decoder = NULL;
    WebPAnimInfo info;
    uint8_t* frames = NULL;
    int* durations = NULL;
    size_t frameSize;
    int previousTimestamp = 0;
    uint32_t i;
    WebPData encoded;
    jbyteArray result = NULL;

    (void)thiz;
    WebPDataInit(&encoded);
    if (webpPath == NULL) return NULL;
    path = (*env)->GetStringUTFChars(env, webpPath, NULL);
    if (path == NULL) return NULL;
    bytes = read_file(path, &size);
    (*env)->ReleaseStringUTFChars(env, webpPath, path);
    if (bytes == NULL) return NULL;

    decoder = new_anim_decoder(bytes, size);
    if (decoder == NULL || !WebPAnimDecoderGetInfo(decoder, &info) || info.frame_count == 0 ||
        info.canvas_width == 0 || info.canvas_height == 0) {
        goto cleanup;
    }
    frameSize = (size_t)info.canvas_width * info.canvas_height * 4;
    if (frameSize / 4 / info.canvas_width != info.canvas_height ||
        (SIZE_MAX / frameSize) < info.frame_count) {
        goto cleanup;
    }
    frames = (uint8_t*)malloc(frameSize * info.frame_count);
    durations = (int*)malloc(sizeof(int) * info.frame_count);
    if (frames == NULL || durations == NULL) goto cleanup;

    /* Each timestamp from WebPAnimDecoderGetNext is the time at which its frame ends (the running sum of
     * the durations), so a frame's duration is its timestamp minus the previous one, and the last frame's
     * duration runs to the end of the loop. */
    for (i = 0; i < info.frame_count; ++i) {
        uint8_t* canvas;
        int timestamp;
        if (!WebPAnimDecoderHasMoreFrames(decoder) || !WebPAnimDecoderGetNext(decoder, &canvas, &timestamp)) {
            goto cleanup;
        }
        memcpy(frames + (size_t)i * frameSize, canvas, frameSize);
        durations[i] = timestamp - previousTimestamp;
        if (durations[i] < 0) durations[i] = 0;
        previousTimestamp = timestamp;
    }
    WebPAnimDecoderDelete(decoder);
    decoder = NULL;

    if (!encode_reversed(&info, frames, frameSize, durations, all_frames_lossless(bytes, size), &encoded)) {
        goto cleanup;
    }
    free(frames);
    frames = NULL;
    if (encoded.size > 0x7fffffff) goto cleanup;
    result = (*env)->NewByteArray(env, (jsize)encoded.size);
    if (result != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, (jsize)encoded.size, (const jbyte*)encoded.bytes);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->DeleteLocalRef(env, result);
            result = NULL;
        }
    }

cleanup:
    WebPDataClear(&encoded);
    free(durations);
    free(frames);
    if (decoder != NULL) WebPAnimDecoderDelete(decoder);
    free(bytes);
    return result;
}
