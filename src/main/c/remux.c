/*
 * RotateActivity's natives: the video track of one file and the audio track of another are
 * stream-copied into a new file, optionally with a new rotation.
 */
#include <jni.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavutil/display.h>

typedef struct {
    AVFormatContext *in;
    int index;
    AVStream *out;
    AVPacket *pkt;
    int done;
} Track;

/* Returns AVERROR_STREAM_NOT_FOUND when the file has no track of that type. */
static int open_track(Track *t, const char *path, enum AVMediaType type, AVFormatContext *out)
{
    int ret = avformat_open_input(&t->in, path, NULL, NULL);
    if (ret < 0 || (ret = avformat_find_stream_info(t->in, NULL)) < 0)
        return ret;
    t->index = av_find_best_stream(t->in, type, -1, -1, NULL, 0);
    if (t->index < 0)
        return t->index;
    if (!(t->out = avformat_new_stream(out, NULL)) || !(t->pkt = av_packet_alloc()))
        return AVERROR(ENOMEM);
    if ((ret = avcodec_parameters_copy(t->out->codecpar, t->in->streams[t->index]->codecpar)) < 0)
        return ret;
    t->out->codecpar->codec_tag = 0;
    t->out->time_base = t->in->streams[t->index]->time_base;
    return 0;
}

static void next_packet(Track *t)
{
    while (av_read_frame(t->in, t->pkt) >= 0) {
        if (t->pkt->stream_index == t->index)
            return;
        av_packet_unref(t->pkt);
    }
    t->done = 1;
}

/*
 * audio NULL drops the audio; audio equal to video keeps the video's own audio, if it has any.
 * degrees 0 keeps the video's rotation, otherwise the video shows turned that much further clockwise.
 */
static int remux(const char *video, const char *audio, const char *dest, int degrees)
{
    Track v = { 0 }, a = { .done = 1 };
    AVFormatContext *out = NULL;
    size_t size;
    int ret = avformat_alloc_output_context2(&out, NULL, NULL, dest);

    if (ret < 0 || (ret = open_track(&v, video, AVMEDIA_TYPE_VIDEO, out)) < 0)
        goto end;
    if (audio) {
        ret = open_track(&a, audio, AVMEDIA_TYPE_AUDIO, out);
        if (ret < 0 && !(ret == AVERROR_STREAM_NOT_FOUND && !strcmp(audio, video)))
            goto end;
        a.done = ret < 0;
    }

    uint8_t *matrix = av_stream_get_side_data(v.in->streams[v.index], AV_PKT_DATA_DISPLAYMATRIX, &size);
    if (degrees || matrix) {
        int32_t *m = (int32_t *) av_stream_new_side_data(v.out, AV_PKT_DATA_DISPLAYMATRIX, 9 * sizeof(int32_t));
        if (!m) {
            ret = AVERROR(ENOMEM);
            goto end;
        }
        /* av_display_rotation_set takes a clockwise angle, av_display_rotation_get gives a counter-clockwise one. */
        if (degrees)
            av_display_rotation_set(m, degrees - (matrix ? av_display_rotation_get((int32_t *) matrix) : 0));
        else
            memcpy(m, matrix, 9 * sizeof(int32_t));
    }

    if ((ret = avio_open(&out->pb, dest, AVIO_FLAG_WRITE)) < 0 || (ret = avformat_write_header(out, NULL)) < 0)
        goto end;
    next_packet(&v);
    if (!a.done)
        next_packet(&a);
    while (!v.done || !a.done) {
        Track *t = a.done || (!v.done && av_compare_ts(v.pkt->dts, v.in->streams[v.index]->time_base,
                a.pkt->dts, a.in->streams[a.index]->time_base) <= 0) ? &v : &a;
        av_packet_rescale_ts(t->pkt, t->in->streams[t->index]->time_base, t->out->time_base);
        t->pkt->stream_index = t->out->index;
        t->pkt->pos = -1;
        if ((ret = av_interleaved_write_frame(out, t->pkt)) < 0)
            goto end;
        next_packet(t);
    }
    ret = av_write_trailer(out);
end:
    av_packet_free(&v.pkt);
    av_packet_free(&a.pkt);
    avformat_close_input(&v.in);
    avformat_close_input(&a.in);
    if (out) {
        avio_closep(&out->pb);
        avformat_free_context(out);
    }
    if (ret < 0)
        av_log(NULL, AV_LOG_ERROR, "remux %s: %s\n", dest, av_err2str(ret));
    return ret < 0 ? -1 : 0;
}

/* Returns 0 when dest was written, -1 otherwise. */
JNIEXPORT jint JNICALL Java_com_briritro_framecapture_RotateActivity_remux(JNIEnv *env, jobject thiz,
        jstring video, jstring audio, jstring dest, jint degrees)
{
    const char *v = (*env)->GetStringUTFChars(env, video, NULL);
    const char *a = audio ? (*env)->GetStringUTFChars(env, audio, NULL) : NULL;
    const char *d = (*env)->GetStringUTFChars(env, dest, NULL);
    jint ret = remux(v, a, d, degrees);

    (*env)->ReleaseStringUTFChars(env, video, v);
    if (a)
        (*env)->ReleaseStringUTFChars(env, audio, a);
    (*env)->ReleaseStringUTFChars(env, dest, d);
    return ret;
}
