/*
 * libenlace, player part: the natives of VideoPlayerActivity over FFmpeg. One video is open at a
 * time. Frames come back as RGB_565 little-endian (Bitmap memory order), width*height*2 bytes.
 * The presentation times of the frames decoded since the last drawFrameAt, up to the one shown,
 * are held so that drawFrame(1) can go back to the previous one.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libavutil/mem.h>

static AVFormatContext *fmt;
static AVCodecContext *dec;
static AVFrame *frame, *cur;
static AVPacket *pkt;
static struct SwsContext *sws;
static AVRational tb;
static int64_t start;
static int vidx, width, height;
static int64_t *held;
static int nheld, maxheld;

static void release(void)
{
    sws_freeContext(sws);
    sws = NULL;
    av_frame_free(&frame);
    av_frame_free(&cur);
    av_packet_free(&pkt);
    avcodec_free_context(&dec);
    avformat_close_input(&fmt);
    free(held);
    held = NULL;
    nheld = maxheld = 0;
}

static int64_t pts_of(AVFrame *f)
{
    return f->best_effort_timestamp != AV_NOPTS_VALUE ? f->best_effort_timestamp : f->pts;
}

static int64_t ms_of(int64_t pts)
{
    return av_rescale_q_rnd(pts - start, tb, (AVRational){1, 1000}, AV_ROUND_DOWN);
}

static void hold(int64_t pts)
{
    if (nheld == maxheld) {
        maxheld = maxheld ? maxheld * 2 : 64;
        held = realloc(held, maxheld * sizeof(*held));
    }
    held[nheld++] = pts;
}

/* Next decoded frame into frame; AVERROR_EOF once the stream is drained. */
static int next_frame(void)
{
    int r;
    while ((r = avcodec_receive_frame(dec, frame)) == AVERROR(EAGAIN)) {
        if (av_read_frame(fmt, pkt) < 0) {
            avcodec_send_packet(dec, NULL);
            continue;
        }
        if (pkt->stream_index == vidx)
            avcodec_send_packet(dec, pkt);
        av_packet_unref(pkt);
    }
    return r;
}

static void keep(void)
{
    av_frame_unref(cur);
    av_frame_move_ref(cur, frame);
}

/* Decodes from the key frame before pts up to the first frame at or after it (or the last one). */
static void seek_to(int64_t pts, int record)
{
    av_seek_frame(fmt, vidx, pts, AVSEEK_FLAG_BACKWARD);
    avcodec_flush_buffers(dec);
    if (record)
        nheld = 0;
    while (next_frame() == 0) {
        keep();
        if (record)
            hold(pts_of(cur));
        if (pts_of(cur) >= pts)
            break;
    }
}

/* The frame shown as pixels; first reports its time and the frames held to the activity. */
static jbyteArray pixels(JNIEnv *env, jobject thiz)
{
    jclass cls;
    jmethodID m;
    jbyteArray out;
    uint8_t *buf, *dst[4] = {NULL};
    int size = width * height * 2, lines[4] = {width * 2};
    int64_t pts;

    if (!cur || !cur->data[0])
        return NULL;
    sws = sws_getCachedContext(sws, cur->width, cur->height, cur->format, width, height,
                               AV_PIX_FMT_RGB565LE, SWS_BILINEAR, NULL, NULL, NULL);
    buf = av_malloc(size);
    if (!sws || !buf) {
        av_free(buf);
        return NULL;
    }
    dst[0] = buf;
    sws_scale(sws, (const uint8_t * const *)cur->data, cur->linesize, 0, cur->height, dst, lines);
    out = (*env)->NewByteArray(env, size);
    if (out)
        (*env)->SetByteArrayRegion(env, out, 0, size, (jbyte *)buf);
    av_free(buf);

    pts = pts_of(cur);
    cls = (*env)->GetObjectClass(env, thiz);
    m = (*env)->GetMethodID(env, cls, "onUpdatePosition", "(II)V");
    if (m)
        (*env)->CallVoidMethod(env, thiz, m, (jint)ms_of(pts), (jint)nheld);
    m = (*env)->GetMethodID(env, cls, "onUpdateTime", "(D)V");
    if (m)
        (*env)->CallVoidMethod(env, thiz, m, (pts - start) * av_q2d(tb) * 1000.0);
    return out;
}

JNIEXPORT jintArray JNICALL
Java_com_briritro_framecapture_VideoPlayerActivity_openFile(JNIEnv *env, jobject thiz, jstring jpath)
{
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    const char *file = strncmp(path, "file://", 7) ? path : path + 7;
    const AVCodec *codec = NULL;
    AVStream *st;
    jint info[3];
    jintArray out;
    int ok;

    release();
    ok = avformat_open_input(&fmt, file, NULL, NULL) == 0;
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (!ok || avformat_find_stream_info(fmt, NULL) < 0
            || (vidx = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0)) < 0) {
        release();
        return NULL;
    }
    st = fmt->streams[vidx];
    dec = avcodec_alloc_context3(codec);
    if (!dec || avcodec_parameters_to_context(dec, st->codecpar) < 0
            || avcodec_open2(dec, codec, NULL) < 0 || dec->width <= 0 || dec->height <= 0) {
        release();
        return NULL;
    }
    frame = av_frame_alloc();
    cur = av_frame_alloc();
    pkt = av_packet_alloc();
    tb = st->time_base;
    start = st->start_time != AV_NOPTS_VALUE ? st->start_time : 0;
    width = dec->width;
    height = dec->height;

    info[0] = width;
    info[1] = height;
    if (fmt->duration != AV_NOPTS_VALUE)
        info[2] = (jint)(fmt->duration / 1000);
    else
        info[2] = (jint)ms_of(start + st->duration);
    out = (*env)->NewIntArray(env, 3);
    if (out)
        (*env)->SetIntArrayRegion(env, out, 0, 3, info);
    return out;
}

JNIEXPORT jbyteArray JNICALL
Java_com_briritro_framecapture_VideoPlayerActivity_drawFrameAt(JNIEnv *env, jobject thiz, jint milisecs)
{
    if (!fmt)
        return NULL;
    seek_to(start + av_rescale_q_rnd(milisecs, (AVRational){1, 1000}, tb, AV_ROUND_UP), 1);
    return pixels(env, thiz);
}

/* 0 steps one frame forward, 1 one frame back. */
JNIEXPORT jbyteArray JNICALL
Java_com_briritro_framecapture_VideoPlayerActivity_drawFrame(JNIEnv *env, jobject thiz, jint direction)
{
    if (!fmt)
        return NULL;
    if (direction == 0) {
        if (next_frame() == 0) {
            keep();
            hold(pts_of(cur));
        }
    } else if (nheld >= 2) {
        nheld--;
        seek_to(held[nheld - 1], 0);
    }
    return pixels(env, thiz);
}

JNIEXPORT void JNICALL
Java_com_briritro_framecapture_VideoPlayerActivity_closeFile(JNIEnv *env, jobject thiz)
{
    release();
}
