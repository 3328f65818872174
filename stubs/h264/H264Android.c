/*
 * Stand-in for the H264Android native library that CameraActivity loads: the same JNI methods,
 * with the decoding handed to libavcodec and the picture converted to RGB 565 by libswscale.
 */
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libavutil/imgutils.h>

static AVCodecContext *ctx;
static AVCodecParserContext *parser;
static AVFrame *frame;
static AVPacket *pkt;
static struct SwsContext *sws;
static int outWidth, outHeight, picture;

JNIEXPORT jint JNICALL Java_com_Zensatra_activity_CameraActivity_UninitDecoder(JNIEnv *env, jobject obj)
{
	avcodec_free_context(&ctx);
	av_parser_close(parser);
	parser = NULL;
	av_frame_free(&frame);
	av_packet_free(&pkt);
	sws_freeContext(sws);
	sws = NULL;
	picture = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_Zensatra_activity_CameraActivity_InitDecoder(JNIEnv *env, jobject obj, jint width, jint height)
{
	Java_com_Zensatra_activity_CameraActivity_UninitDecoder(env, obj);
	const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
	if (!codec || !(ctx = avcodec_alloc_context3(codec)))
		return -1;
	ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
	if (avcodec_open2(ctx, codec, NULL) < 0) {
		avcodec_free_context(&ctx);
		return -1;
	}
	parser = av_parser_init(AV_CODEC_ID_H264);
	frame = av_frame_alloc();
	pkt = av_packet_alloc();
	outWidth = width;
	outHeight = height;
	return 0;
}

/* Converts the decoded picture to RGB 565 in out. */
static int picture_to(JNIEnv *env, jbyteArray out)
{
	if ((*env)->GetArrayLength(env, out) < outWidth * outHeight * 2)
		return -1;
	sws = sws_getCachedContext(sws, frame->width, frame->height, frame->format, outWidth, outHeight,
			AV_PIX_FMT_RGB565LE, SWS_BILINEAR, NULL, NULL, NULL);
	jbyte *pixels = (*env)->GetByteArrayElements(env, out, NULL);
	uint8_t *dst[4] = { (uint8_t *)pixels };
	int stride[4] = { outWidth * 2 };
	sws_scale(sws, (const uint8_t *const *)frame->data, frame->linesize, 0, frame->height, dst, stride);
	(*env)->ReleaseByteArrayElements(env, out, pixels, 0);
	picture = 1;
	return 0;
}

/*
 * Feeds stream bytes (NAL units with their start codes) to the decoder; a picture is ready when
 * IsPicture then gives 1. Returns the bytes used, or < 0 on error.
 */
JNIEXPORT jint JNICALL Java_com_Zensatra_activity_CameraActivity_DecoderNal(JNIEnv *env, jobject obj, jbyteArray in, jint insize, jbyteArray out)
{
	picture = 0;
	if (!ctx || insize <= 0 || insize > (*env)->GetArrayLength(env, in))
		return -1;
	jbyte *data = (*env)->GetByteArrayElements(env, in, NULL);
	int used = 0, ret = 0;
	while (used < insize && ret >= 0) {
		int len = av_parser_parse2(parser, ctx, &pkt->data, &pkt->size, (uint8_t *)data + used, insize - used,
				AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
		if (len < 0) {
			ret = len;
			break;
		}
		used += len;
		if (pkt->size > 0 && (ret = avcodec_send_packet(ctx, pkt)) >= 0 && avcodec_receive_frame(ctx, frame) == 0)
			ret = picture_to(env, out);
	}
	(*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
	return ret < 0 ? -1 : used;
}

JNIEXPORT jint JNICALL Java_com_Zensatra_activity_CameraActivity_IsPicture(JNIEnv *env, jobject obj)
{
	return picture;
}
