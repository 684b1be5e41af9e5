/*
 * libPatcher: MainActivity.patcher(old_apk_path, new_apk_path, patchname)
 * rebuilds the new APK from the installed one and a bsdiff patch ("BSDIFF40").
 * Patch layout: 8-byte magic, then the lengths of the bzip2-compressed control
 * and diff blocks and the new file's size (8-byte sign-and-magnitude little-endian
 * integers), then the control, diff and extra blocks.
 * Returns 0 when the new file was written, non-zero otherwise.
 */
#include <jni.h>
#include <bzlib.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static long long offtin(const unsigned char *buf)
{
	long long y = buf[7] & 0x7F;
	int i;
	for (i = 6; i >= 0; i--)
		y = y * 256 + buf[i];
	return (buf[7] & 0x80) ? -y : y;
}

static unsigned char *read_file(const char *path, long long *size)
{
	FILE *f = fopen(path, "rb");
	unsigned char *buf = NULL;
	long len = -1;
	if (f == NULL)
		return NULL;
	if (fseek(f, 0, SEEK_END) == 0 && (len = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0
			&& (buf = malloc(len + 1)) != NULL && fread(buf, 1, len, f) != (size_t) len) {
		free(buf);
		buf = NULL;
	}
	fclose(f);
	*size = len;
	return buf;
}

/* reads exactly len bytes out of a bzip2 stream; 0 on success */
static int bz_read(bz_stream *s, unsigned char *out, long long len)
{
	int ret;
	while (len > 0) {
		unsigned int chunk = len > 0x40000000 ? 0x40000000 : (unsigned int) len;
		s->next_out = (char *) out;
		s->avail_out = chunk;
		ret = BZ2_bzDecompress(s);
		if (ret != BZ_OK && ret != BZ_STREAM_END)
			return -1;
		out += chunk - s->avail_out;
		len -= chunk - s->avail_out;
		if (len > 0 && (ret == BZ_STREAM_END || chunk == s->avail_out))
			return -1;
	}
	return 0;
}

static int bspatch(const char *old_path, const char *new_path, const char *patch_path)
{
	long long patch_size, old_size, new_size, ctrl_len, diff_len;
	long long old_pos = 0, new_pos = 0, ctrl[3], i;
	unsigned char *patch = NULL, *old = NULL, *new_buf = NULL, buf[8];
	bz_stream streams[3];
	int opened = 0, result = -1, k;
	FILE *f;

	memset(streams, 0, sizeof(streams));
	patch = read_file(patch_path, &patch_size);
	if (patch == NULL || patch_size < 32 || memcmp(patch, "BSDIFF40", 8) != 0)
		goto done;
	ctrl_len = offtin(patch + 8);
	diff_len = offtin(patch + 16);
	new_size = offtin(patch + 24);
	if (ctrl_len < 0 || diff_len < 0 || new_size < 0 || ctrl_len > patch_size - 32
			|| diff_len > patch_size - 32 - ctrl_len)
		goto done;
	old = read_file(old_path, &old_size);
	new_buf = malloc(new_size + 1);
	if (old == NULL || new_buf == NULL)
		goto done;

	for (k = 0; k < 3; k++, opened++) {
		if (BZ2_bzDecompressInit(&streams[k], 0, 0) != BZ_OK)
			goto done;
	}
	streams[0].next_in = (char *) patch + 32;
	streams[0].avail_in = (unsigned int) ctrl_len;
	streams[1].next_in = (char *) patch + 32 + ctrl_len;
	streams[1].avail_in = (unsigned int) diff_len;
	streams[2].next_in = (char *) patch + 32 + ctrl_len + diff_len;
	streams[2].avail_in = (unsigned int) (patch_size - 32 - ctrl_len - diff_len);

	while (new_pos < new_size) {
		for (k = 0; k < 3; k++) {
			if (bz_read(&streams[0], buf, 8) != 0)
				goto done;
			ctrl[k] = offtin(buf);
		}
		/* diff block: bytes added to the old file's */
		if (ctrl[0] < 0 || ctrl[1] < 0 || ctrl[0] > new_size - new_pos
				|| bz_read(&streams[1], new_buf + new_pos, ctrl[0]) != 0)
			goto done;
		for (i = 0; i < ctrl[0]; i++) {
			if (old_pos + i >= 0 && old_pos + i < old_size)
				new_buf[new_pos + i] += old[old_pos + i];
		}
		new_pos += ctrl[0];
		old_pos += ctrl[0];
		/* extra block: bytes copied as they are */
		if (ctrl[1] > new_size - new_pos || bz_read(&streams[2], new_buf + new_pos, ctrl[1]) != 0)
			goto done;
		new_pos += ctrl[1];
		old_pos += ctrl[2];
	}

	f = fopen(new_path, "wb");
	if (f != NULL) {
		if (fwrite(new_buf, 1, new_size, f) == (size_t) new_size)
			result = 0;
		if (fclose(f) != 0)
			result = -1;
	}
done:
	for (k = 0; k < opened; k++)
		BZ2_bzDecompressEnd(&streams[k]);
	free(patch);
	free(old);
	free(new_buf);
	return result;
}

JNIEXPORT jint JNICALL Java_com_talveren_apkup_activities_MainActivity_patcher(JNIEnv *env, jclass clazz,
		jstring old_apk_path, jstring new_apk_path, jstring patchname)
{
	const char *old_path = (*env)->GetStringUTFChars(env, old_apk_path, NULL);
	const char *new_path = (*env)->GetStringUTFChars(env, new_apk_path, NULL);
	const char *patch_path = (*env)->GetStringUTFChars(env, patchname, NULL);
	int result = bspatch(old_path, new_path, patch_path);
	(*env)->ReleaseStringUTFChars(env, old_apk_path, old_path);
	(*env)->ReleaseStringUTFChars(env, new_apk_path, new_path);
	(*env)->ReleaseStringUTFChars(env, patchname, patch_path);
	return result;
}
