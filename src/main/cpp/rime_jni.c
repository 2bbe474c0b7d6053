/*
 * JNI binding of com.valmetia.inputmethod.RimeEngine over librime's C API (rime_api.h).
 * One Rime instance per process; RimeEngine calls these from its single engine thread.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <rime_api.h>

#define JNI_FN(name) Java_com_valmetia_inputmethod_RimeEngine_##name

static RimeApi *rime;
static int set_up;

/* Runs before librime's static objects are destroyed at exit: sessions and plugin objects go
 * first, while the modules that made them are still loaded. */
static void finalize_at_exit(void) {
  if (rime) rime->finalize();
}

/* librime's text is standard UTF-8, which NewStringUTF (modified UTF-8) misreads beyond the BMP
 * (an emoji): decoded here to UTF-16, such a character as its two surrogates. */
static jstring new_string(JNIEnv *env, const char *text) {
  if (!text) return NULL;
  const unsigned char *s = (const unsigned char *) text;
  size_t length = strlen(text), n = 0;
  jchar *chars = malloc((length + 1) * sizeof(jchar));
  for (size_t i = 0; i < length;) {
    unsigned int c = s[i], extra = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
    if (extra) c &= 0x3F >> extra;
    for (i++; extra-- && i < length; i++) c = (c << 6) | (s[i] & 0x3F);
    if (c >= 0x10000) {
      chars[n++] = (jchar) (0xD800 | ((c - 0x10000) >> 10));
      chars[n++] = (jchar) (0xDC00 | ((c - 0x10000) & 0x3FF));
    } else {
      chars[n++] = (jchar) c;
    }
  }
  jstring result = (*env)->NewString(env, chars, (jsize) n);
  free(chars);
  return result;
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeStart)(JNIEnv *env, jclass clazz, jstring shared_dir,
                                               jstring user_dir, jboolean full_check) {
  const char *shared = (*env)->GetStringUTFChars(env, shared_dir, NULL);
  const char *user = (*env)->GetStringUTFChars(env, user_dir, NULL);
  RIME_STRUCT(RimeTraits, traits);
  traits.shared_data_dir = shared;
  traits.user_data_dir = user;
  traits.distribution_name = "Valmetia";
  traits.distribution_code_name = "valmetia";
  traits.distribution_version = "1.0";
  traits.app_name = "rime.valmetia";
  traits.min_log_level = 2;
  if (!rime) rime = rime_get_api();
  // setup loads the modules (with the plugins, octagram among them) once per process.
  if (!set_up) {
    rime->setup(&traits);
    atexit(finalize_at_exit);
    set_up = 1;
  }
  rime->initialize(&traits);
  // Deploys what changed (all schemas when full_check); prebuilt build/*.bin that match are kept.
  if (rime->start_maintenance(full_check ? True : False)) rime->join_maintenance_thread();
  (*env)->ReleaseStringUTFChars(env, shared_dir, shared);
  (*env)->ReleaseStringUTFChars(env, user_dir, user);
  return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI_FN(nativeStop)(JNIEnv *env, jclass clazz) {
  if (rime) rime->finalize();
}

JNIEXPORT jlong JNICALL JNI_FN(nativeCreateSession)(JNIEnv *env, jclass clazz) {
  return (jlong) rime->create_session();
}

JNIEXPORT void JNICALL JNI_FN(nativeDestroySession)(JNIEnv *env, jclass clazz, jlong session) {
  rime->destroy_session((RimeSessionId) session);
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeSelectSchema)(JNIEnv *env, jclass clazz, jlong session,
                                                      jstring schema_id) {
  const char *id = (*env)->GetStringUTFChars(env, schema_id, NULL);
  Bool ok = rime->select_schema((RimeSessionId) session, id);
  (*env)->ReleaseStringUTFChars(env, schema_id, id);
  return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL JNI_FN(nativeCurrentSchema)(JNIEnv *env, jclass clazz, jlong session) {
  char id[128] = {0};
  if (!rime->get_current_schema((RimeSessionId) session, id, sizeof(id))) return NULL;
  return new_string(env, id);
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeProcessKey)(JNIEnv *env, jclass clazz, jlong session,
                                                    jint keycode, jint mask) {
  return rime->process_key((RimeSessionId) session, keycode, mask) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL JNI_FN(nativeTakeCommit)(JNIEnv *env, jclass clazz, jlong session) {
  RIME_STRUCT(RimeCommit, commit);
  if (!rime->get_commit((RimeSessionId) session, &commit)) return NULL;
  jstring text = new_string(env, commit.text);
  rime->free_commit(&commit);
  return text;
}

JNIEXPORT jstring JNICALL JNI_FN(nativeInput)(JNIEnv *env, jclass clazz, jlong session) {
  const char *input = rime->get_input((RimeSessionId) session);
  return new_string(env, input ? input : "");
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeSetInput)(JNIEnv *env, jclass clazz, jlong session,
                                                  jstring input) {
  const char *text = (*env)->GetStringUTFChars(env, input, NULL);
  // This API has no set_input: the composition is cleared and the input typed again.
  rime->clear_composition((RimeSessionId) session);
  Bool ok = rime->simulate_key_sequence((RimeSessionId) session, text);
  (*env)->ReleaseStringUTFChars(env, input, text);
  return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL JNI_FN(nativePreedit)(JNIEnv *env, jclass clazz, jlong session) {
  RIME_STRUCT(RimeContext, context);
  if (!rime->get_context((RimeSessionId) session, &context)) return NULL;
  jstring preedit = new_string(env, context.composition.preedit ? context.composition.preedit : "");
  rime->free_context(&context);
  return preedit;
}

/* Candidates from `offset`, at most `limit`, as text and comment pairs. */
JNIEXPORT jobjectArray JNICALL JNI_FN(nativeCandidates)(JNIEnv *env, jclass clazz, jlong session,
                                                        jint offset, jint limit) {
  jclass string_class = (*env)->FindClass(env, "java/lang/String");
  RimeCandidateListIterator iterator = {0};
  int count = 0;
  jobjectArray pairs = (*env)->NewObjectArray(env, 2 * (limit > 0 ? limit : 0), string_class, NULL);
  if (rime->candidate_list_from_index((RimeSessionId) session, &iterator, offset)) {
    while (count < limit && rime->candidate_list_next(&iterator)) {
      // The strings live until the iterator moves, so they are copied into Java here.
      const char *comment = iterator.candidate.comment;
      jstring text_value = new_string(env, iterator.candidate.text ? iterator.candidate.text : "");
      jstring comment_value = new_string(env, comment ? comment : "");
      (*env)->SetObjectArrayElement(env, pairs, 2 * count, text_value);
      (*env)->SetObjectArrayElement(env, pairs, 2 * count + 1, comment_value);
      (*env)->DeleteLocalRef(env, text_value);
      (*env)->DeleteLocalRef(env, comment_value);
      count++;
    }
    rime->candidate_list_end(&iterator);
  }
  jobjectArray result = (*env)->NewObjectArray(env, 2 * count, string_class, NULL);
  for (int i = 0; i < 2 * count; i++) {
    jobject item = (*env)->GetObjectArrayElement(env, pairs, i);
    (*env)->SetObjectArrayElement(env, result, i, item);
    (*env)->DeleteLocalRef(env, item);
  }
  return result;
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeSelectCandidate)(JNIEnv *env, jclass clazz, jlong session,
                                                         jint index) {
  return rime->select_candidate((RimeSessionId) session, (size_t) index) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL JNI_FN(nativeClearComposition)(JNIEnv *env, jclass clazz, jlong session) {
  rime->clear_composition((RimeSessionId) session);
}

JNIEXPORT void JNICALL JNI_FN(nativeSetOption)(JNIEnv *env, jclass clazz, jlong session,
                                               jstring option, jboolean value) {
  const char *name = (*env)->GetStringUTFChars(env, option, NULL);
  rime->set_option((RimeSessionId) session, name, value ? True : False);
  (*env)->ReleaseStringUTFChars(env, option, name);
}
