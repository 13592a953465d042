/*
 * JNI glue between com.quadatec.mobile.keyboard.Services.RimeEngineService.RimeNativeBridge and
 * librime's C API (rime_get_api(), librime 1.8.x).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <rime_api.h>

#define JNI_FN(name) \
  Java_com_quadatec_mobile_keyboard_Services_RimeEngineService_RimeNativeBridge_##name

static RimeApi *rime;
/* setup() may run only once per process: a second call aborts. */
static int setup_done;

static RimeApi *api(void) {
  if (!rime) rime = rime_get_api();
  return rime;
}

/* Java strings are made from UTF-8 bytes: NewStringUTF expects modified UTF-8 and mangles
 * characters outside the Basic Multilingual Plane. */
static jstring utf8(JNIEnv *env, const char *s) {
  if (!s) s = "";
  jsize len = (jsize)strlen(s);
  jbyteArray bytes = (*env)->NewByteArray(env, len);
  (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *)s);
  jclass cls = (*env)->FindClass(env, "java/lang/String");
  jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
  jstring charset = (*env)->NewStringUTF(env, "UTF-8");
  jstring out = (jstring)(*env)->NewObject(env, cls, ctor, bytes, charset);
  (*env)->DeleteLocalRef(env, bytes);
  (*env)->DeleteLocalRef(env, charset);
  (*env)->DeleteLocalRef(env, cls);
  return out;
}

static jobjectArray string_array(JNIEnv *env, char **items, int count) {
  jclass cls = (*env)->FindClass(env, "java/lang/String");
  jobjectArray out = (*env)->NewObjectArray(env, count, cls, NULL);
  for (int i = 0; i < count; i++) {
    jstring s = utf8(env, items[i]);
    (*env)->SetObjectArrayElement(env, out, i, s);
    (*env)->DeleteLocalRef(env, s);
  }
  (*env)->DeleteLocalRef(env, cls);
  return out;
}

static void free_strings(char **items, int count) {
  for (int i = 0; i < count; i++) free(items[i]);
  free(items);
}

/* Texts (or comments) of up to count candidates from the absolute index start. Strings are copied
 * before the iterator moves on, since it frees the previous candidate. */
static jobjectArray candidates_from(JNIEnv *env, jlong session, int start, int count, int comments) {
  if (start < 0) start = 0;
  if (count < 0) count = 0;
  char **items = calloc(count > 0 ? count : 1, sizeof(char *));
  int n = 0;
  RimeCandidateListIterator it;
  memset(&it, 0, sizeof(it));
  if (count > 0 && api()->candidate_list_from_index((RimeSessionId)session, &it, start)) {
    while (n < count && api()->candidate_list_next(&it)) {
      const char *s = comments ? it.candidate.comment : it.candidate.text;
      items[n++] = strdup(s ? s : "");
    }
    api()->candidate_list_end(&it);
  }
  jobjectArray out = string_array(env, items, n);
  free_strings(items, n);
  return out;
}

/* Absolute index of the first candidate on the menu's current page. */
static int page_start(jlong session) {
  int start = 0;
  RIME_STRUCT(RimeContext, ctx);
  if (api()->get_context((RimeSessionId)session, &ctx)) {
    start = ctx.menu.page_no * ctx.menu.page_size;
    api()->free_context(&ctx);
  }
  return start;
}

enum { PREEDIT, COMMIT_PREVIEW, CONFIRMED, SPLITS };

/* Parts of the context: the preedit, the text a commit would give, and the preedit split at the
 * selection start into the confirmed part and the part still being spelled. */
static jstring context_text(JNIEnv *env, jlong session, int part) {
  char *text = NULL;
  RIME_STRUCT(RimeContext, ctx);
  if (api()->get_context((RimeSessionId)session, &ctx)) {
    const char *preedit = ctx.composition.preedit ? ctx.composition.preedit : "";
    int sel = ctx.composition.sel_start;
    if (sel < 0 || sel > (int)strlen(preedit)) sel = 0;
    switch (part) {
      case PREEDIT: text = strdup(preedit); break;
      case COMMIT_PREVIEW: text = strdup(ctx.commit_text_preview ? ctx.commit_text_preview : ""); break;
      case CONFIRMED: text = strndup(preedit, sel); break;
      case SPLITS: text = strdup(preedit + sel); break;
    }
    api()->free_context(&ctx);
  }
  jstring out = utf8(env, text);
  free(text);
  return out;
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeInitialize)(JNIEnv *env, jobject self, jstring shared,
                                                   jstring user, jboolean fullCheck) {
  const char *shared_dir = (*env)->GetStringUTFChars(env, shared, NULL);
  const char *user_dir = (*env)->GetStringUTFChars(env, user, NULL);
  RIME_STRUCT(RimeTraits, traits);
  traits.shared_data_dir = shared_dir;
  traits.user_data_dir = user_dir;
  traits.distribution_name = "Rime JNI";
  traits.distribution_code_name = "rime-jni";
  traits.distribution_version = "1.0";
  traits.app_name = "rime.jni"; /* kept by the logger: must be a literal */
  traits.min_log_level = 2;
  if (!setup_done) {
    api()->setup(&traits);
    setup_done = 1;
  }
  api()->initialize(&traits);
  /* false only means no maintenance was needed */
  if (api()->start_maintenance(fullCheck ? True : False)) api()->join_maintenance_thread();
  (*env)->ReleaseStringUTFChars(env, shared, shared_dir);
  (*env)->ReleaseStringUTFChars(env, user, user_dir);
  return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI_FN(nativeFinalize)(JNIEnv *env, jobject self) {
  api()->finalize();
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeApplyWorkspaceChanges)(JNIEnv *env, jobject self) {
  /* Deploys what changed in the data directories; false from start_maintenance means nothing did. */
  if (api()->start_maintenance(False)) api()->join_maintenance_thread();
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeIsLuaModuleAvailable)(JNIEnv *env, jobject self) {
  return api()->find_module("lua") != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL JNI_FN(nativeCreateSession)(JNIEnv *env, jobject self) {
  return (jlong)api()->create_session();
}

JNIEXPORT void JNICALL JNI_FN(nativeDestroySession)(JNIEnv *env, jobject self, jlong session) {
  api()->destroy_session((RimeSessionId)session);
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeProcessKey)(JNIEnv *env, jobject self, jlong session,
                                                   jint keyCode, jint mask) {
  return api()->process_key((RimeSessionId)session, keyCode, mask) ? JNI_TRUE : JNI_FALSE;
}

/* librime 1.8 has no set_input: the composition is cleared and the text typed key by key. */
JNIEXPORT jboolean JNICALL JNI_FN(nativeSetInput)(JNIEnv *env, jobject self, jlong session,
                                                 jstring text) {
  api()->clear_composition((RimeSessionId)session);
  jsize len = (*env)->GetStringLength(env, text);
  const jchar *chars = (*env)->GetStringChars(env, text, NULL);
  jboolean ok = JNI_TRUE;
  for (jsize i = 0; i < len; i++) {
    int code = chars[i];
    if (code >= 0xD800 && code < 0xDC00 && i + 1 < len) {
      code = 0x10000 + ((code - 0xD800) << 10) + (chars[i + 1] - 0xDC00);
      i++;
    }
    if (!api()->process_key((RimeSessionId)session, code, 0)) ok = JNI_FALSE;
  }
  (*env)->ReleaseStringChars(env, text, chars);
  return ok;
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeSelectCandidate)(JNIEnv *env, jobject self, jlong session,
                                                        jint index) {
  if (index < 0) return JNI_FALSE;
  return api()->select_candidate((RimeSessionId)session, (size_t)index) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeCommitComposition)(JNIEnv *env, jobject self, jlong session) {
  return api()->commit_composition((RimeSessionId)session) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL JNI_FN(nativeClearComposition)(JNIEnv *env, jobject self, jlong session) {
  api()->clear_composition((RimeSessionId)session);
}

JNIEXPORT void JNICALL JNI_FN(nativeSetProperty)(JNIEnv *env, jobject self, jlong session,
                                                jstring key, jstring value) {
  const char *k = (*env)->GetStringUTFChars(env, key, NULL);
  const char *v = (*env)->GetStringUTFChars(env, value, NULL);
  api()->set_property((RimeSessionId)session, k, v);
  (*env)->ReleaseStringUTFChars(env, key, k);
  (*env)->ReleaseStringUTFChars(env, value, v);
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeSelectSchema)(JNIEnv *env, jobject self, jlong session,
                                                     jstring schemaId) {
  const char *id = (*env)->GetStringUTFChars(env, schemaId, NULL);
  Bool ok = api()->select_schema((RimeSessionId)session, id);
  (*env)->ReleaseStringUTFChars(env, schemaId, id);
  return ok ? JNI_TRUE : JNI_FALSE;
}

/* The candidates shown on the menu's current page (up to count, from its first candidate). */
JNIEXPORT jobjectArray JNICALL JNI_FN(nativeGetCandidates)(JNIEnv *env, jobject self, jlong session,
                                                          jint count) {
  return candidates_from(env, session, page_start(session), count, 0);
}

JNIEXPORT jobjectArray JNICALL JNI_FN(nativeGetCandidateComments)(JNIEnv *env, jobject self,
                                                                 jlong session, jint count) {
  return candidates_from(env, session, page_start(session), count, 1);
}

JNIEXPORT jobjectArray JNICALL JNI_FN(nativeGetCandidatesFromIndex)(JNIEnv *env, jobject self,
                                                                   jlong session, jint start,
                                                                   jint count) {
  return candidates_from(env, session, start, count, 0);
}

JNIEXPORT jobjectArray JNICALL JNI_FN(nativeGetCandidateCommentsFromIndex)(JNIEnv *env, jobject self,
                                                                          jlong session, jint start,
                                                                          jint count) {
  return candidates_from(env, session, start, count, 1);
}

/* Index of the highlighted candidate on the current page, -1 without candidates. */
JNIEXPORT jint JNICALL JNI_FN(nativeGetHighlightedCandidateIndex)(JNIEnv *env, jobject self,
                                                                 jlong session) {
  int index = -1;
  RIME_STRUCT(RimeContext, ctx);
  if (api()->get_context((RimeSessionId)session, &ctx)) {
    if (ctx.menu.num_candidates > 0) index = ctx.menu.highlighted_candidate_index;
    api()->free_context(&ctx);
  }
  return index;
}

/* get_commit consumes the pending commit. */
JNIEXPORT jstring JNICALL JNI_FN(nativeGetCommitText)(JNIEnv *env, jobject self, jlong session) {
  char *text = NULL;
  RIME_STRUCT(RimeCommit, commit);
  if (api()->get_commit((RimeSessionId)session, &commit)) {
    text = strdup(commit.text ? commit.text : "");
    api()->free_commit(&commit);
  }
  jstring out = utf8(env, text);
  free(text);
  return out;
}

JNIEXPORT jstring JNICALL JNI_FN(nativeGetPreeditText)(JNIEnv *env, jobject self, jlong session) {
  return context_text(env, session, PREEDIT);
}

JNIEXPORT jstring JNICALL JNI_FN(nativeGetCompositionText)(JNIEnv *env, jobject self, jlong session) {
  return context_text(env, session, COMMIT_PREVIEW);
}

JNIEXPORT jstring JNICALL JNI_FN(nativeGetComposerConfirmed)(JNIEnv *env, jobject self, jlong session) {
  return context_text(env, session, CONFIRMED);
}

JNIEXPORT jstring JNICALL JNI_FN(nativeGetComposerSplits)(JNIEnv *env, jobject self, jlong session) {
  return context_text(env, session, SPLITS);
}

JNIEXPORT jstring JNICALL JNI_FN(nativeGetInput)(JNIEnv *env, jobject self, jlong session) {
  return utf8(env, api()->get_input((RimeSessionId)session));
}

enum { SCHEMA_ID, SCHEMA_NAME, ASCII_MODE, COMPOSING, DISABLED };

static char *status_text(jlong session, int field) {
  char *text = NULL;
  RIME_STRUCT(RimeStatus, status);
  if (api()->get_status((RimeSessionId)session, &status)) {
    const char *s = field == SCHEMA_ID ? status.schema_id : status.schema_name;
    text = strdup(s ? s : "");
    api()->free_status(&status);
  }
  return text;
}

static jboolean status_flag(jlong session, int field) {
  Bool flag = False;
  RIME_STRUCT(RimeStatus, status);
  if (api()->get_status((RimeSessionId)session, &status)) {
    flag = field == ASCII_MODE ? status.is_ascii_mode
         : field == COMPOSING ? status.is_composing : status.is_disabled;
    api()->free_status(&status);
  }
  return flag ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL JNI_FN(nativeGetSchemaId)(JNIEnv *env, jobject self, jlong session) {
  char *text = status_text(session, SCHEMA_ID);
  jstring out = utf8(env, text);
  free(text);
  return out;
}

JNIEXPORT jstring JNICALL JNI_FN(nativeGetSchemaName)(JNIEnv *env, jobject self, jlong session) {
  char *text = status_text(session, SCHEMA_NAME);
  jstring out = utf8(env, text);
  free(text);
  return out;
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeIsAsciiMode)(JNIEnv *env, jobject self, jlong session) {
  return status_flag(session, ASCII_MODE);
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeIsComposing)(JNIEnv *env, jobject self, jlong session) {
  return status_flag(session, COMPOSING);
}

JNIEXPORT jboolean JNICALL JNI_FN(nativeIsDisabled)(JNIEnv *env, jobject self, jlong session) {
  return status_flag(session, DISABLED);
}

static jobjectArray schema_list(JNIEnv *env, int names) {
  RimeSchemaList list = {0};
  char **items = NULL;
  int n = 0;
  if (api()->get_schema_list(&list)) {
    items = calloc(list.size ? list.size : 1, sizeof(char *));
    for (size_t i = 0; i < list.size; i++) {
      const char *s = names ? list.list[i].name : list.list[i].schema_id;
      items[n++] = strdup(s ? s : "");
    }
    api()->free_schema_list(&list);
  }
  jobjectArray out = string_array(env, items, n);
  free_strings(items, n);
  return out;
}

JNIEXPORT jobjectArray JNICALL JNI_FN(nativeListSchemaIds)(JNIEnv *env, jobject self) {
  return schema_list(env, 0);
}

JNIEXPORT jobjectArray JNICALL JNI_FN(nativeListSchemaNames)(JNIEnv *env, jobject self) {
  return schema_list(env, 1);
}
