/*
 * Stand-in for libxmBarcode, the native decoder behind com.zenmerel.barcode.BarCode, which can't
 * be had here. getResult hands the frame's luminance plane to zxing (com.google.zxing:core) through
 * JNI and fills BarCode's public fields from what zxing decoded.
 */
#include <jni.h>
#include <stdarg.h>

static jobject make(JNIEnv *env, const char *name, const char *sig, ...)
{
	jclass cls = (*env)->FindClass(env, name);
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", sig);
	va_list args;
	va_start(args, sig);
	jobject obj = (*env)->NewObjectV(env, cls, ctor, args);
	va_end(args);
	return obj;
}

static jobject call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
	va_list args;
	va_start(args, sig);
	jobject ret = (*env)->CallObjectMethodV(env, obj, m, args);
	va_end(args);
	return ret;
}

static int failed(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return 1;
	}
	return 0;
}

/* The QR symbol's version, from the size of the grid that zxing's detector samples; 0 otherwise. */
static jint qr_version(JNIEnv *env, jobject bitmap)
{
	jobject matrix = call(env, bitmap, "getBlackMatrix", "()Lcom/google/zxing/common/BitMatrix;");
	if (failed(env))
		return 0;
	jobject detector = make(env, "com/google/zxing/qrcode/detector/Detector",
			"(Lcom/google/zxing/common/BitMatrix;)V", matrix);
	jobject detected = call(env, detector, "detect", "()Lcom/google/zxing/common/DetectorResult;");
	if (failed(env))
		return 0;
	jobject bits = call(env, detected, "getBits", "()Lcom/google/zxing/common/BitMatrix;");
	jclass cls = (*env)->GetObjectClass(env, bits);
	jint dimension = (*env)->CallIntMethod(env, bits, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	return (dimension - 17) / 4;
}

JNIEXPORT jint JNICALL Java_com_zenmerel_barcode_BarCode_getResult(JNIEnv *env, jobject self,
		jbyteArray src, jint width, jint height, jbyte thresh, jint result)
{
	jclass bc = (*env)->GetObjectClass(env, self);
	(*env)->SetBooleanField(env, self, (*env)->GetFieldID(env, bc, "success", "Z"), JNI_FALSE);
	(*env)->SetObjectField(env, self, (*env)->GetFieldID(env, bc, "result", "[B"), NULL);
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, bc, "resultLength", "I"), 0);
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, bc, "version", "I"), 0);

	jobject source = make(env, "com/google/zxing/PlanarYUVLuminanceSource", "([BIIIIIIZ)V",
			src, width, height, 0, 0, width, height, JNI_FALSE);
	if (failed(env))
		return 0;
	jobject binarizer = make(env, "com/google/zxing/common/HybridBinarizer",
			"(Lcom/google/zxing/LuminanceSource;)V", source);
	jobject bitmap = make(env, "com/google/zxing/BinaryBitmap", "(Lcom/google/zxing/Binarizer;)V",
			binarizer);
	jobject reader = make(env, "com/google/zxing/MultiFormatReader", "()V");
	jobject decoded = call(env, reader, "decode",
			"(Lcom/google/zxing/BinaryBitmap;)Lcom/google/zxing/Result;", bitmap);
	if (failed(env))
		return 0;

	jobject text = call(env, decoded, "getText", "()Ljava/lang/String;");
	jbyteArray bytes = (jbyteArray) call(env, text, "getBytes", "(Ljava/lang/String;)[B",
			(*env)->NewStringUTF(env, "UTF-8"));
	jobject format = call(env, decoded, "getBarcodeFormat", "()Lcom/google/zxing/BarcodeFormat;");
	jclass formatClass = (*env)->GetObjectClass(env, format);
	jint type = (*env)->CallIntMethod(env, format,
			(*env)->GetMethodID(env, formatClass, "ordinal", "()I"));
	jobject qr = (*env)->GetStaticObjectField(env, formatClass,
			(*env)->GetStaticFieldID(env, formatClass, "QR_CODE", "Lcom/google/zxing/BarcodeFormat;"));

	(*env)->SetBooleanField(env, self, (*env)->GetFieldID(env, bc, "success", "Z"), JNI_TRUE);
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, bc, "type", "I"), type);
	(*env)->SetObjectField(env, self, (*env)->GetFieldID(env, bc, "result", "[B"), bytes);
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, bc, "resultLength", "I"),
			(*env)->GetArrayLength(env, bytes));
	if ((*env)->IsSameObject(env, format, qr))
		(*env)->SetIntField(env, self, (*env)->GetFieldID(env, bc, "version", "I"),
				qr_version(env, bitmap));
	return 1;
}
