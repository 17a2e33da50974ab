/*
 * Stand-in for libjni_latin, the native decoder engine behind LatinMainDecoderService (the real
 * engine is not part of this project). It implements only the eight native methods of
 * LatinMainDecoderService: the dictionary is plain text ("word frequency" a line) read from the
 * given descriptor, offset and length. Type mode 2 matches each typed position against its
 * alternatives (maxAlternatives a position, -1 ends them); type mode 1 takes the first code of a
 * position as a keypad key (a letter of abc/def/ghi/jkl/mno/pqrs/tuv/wxyz or a digit 2-9) that
 * stands for its whole group. Score = frequency, x typedLetterMultiplier for each letter equal to
 * the typed letter (type mode 2: in type mode 1 the code names a key, not a letter), x
 * fullWordMultiplier when the word has the typed length. skipPos is not supported (ignored).
 * Handles are small integers 1..MAX_DICTS; 0 means no dictionary.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_DICTS 16
#define MAX_WORD_LENGTH 48
#define DEFAULT_TYPE_MODE 2

typedef struct { char word[MAX_WORD_LENGTH + 1]; int frequency; } Entry;
typedef struct {
    Entry *entries;
    int count, typedLetterMultiplier, fullWordMultiplier, typeMode, maxLength;
} Dict;
typedef struct { int index, score; } Match;

static Dict *dicts[MAX_DICTS + 1];
static const char *keypadGroups[] = { "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz" };

#define JNI(name) Java_com_motorola_inputmethod_latin_LatinMainDecoderService_##name

static Dict *getDict(jint dict) {
    return dict > 0 && dict <= MAX_DICTS ? dicts[dict] : NULL;
}

static int descriptorOf(JNIEnv *env, jobject fileDescriptor) {
    jclass cls = (*env)->GetObjectClass(env, fileDescriptor);
    jfieldID field = (*env)->GetFieldID(env, cls, "fd", "I");            /* desktop JVM */
    if (field == NULL) {
        (*env)->ExceptionClear(env);
        field = (*env)->GetFieldID(env, cls, "descriptor", "I");        /* device */
        if (field == NULL) {
            (*env)->ExceptionClear(env);
            return -1;
        }
    }
    return (*env)->GetIntField(env, fileDescriptor, field);
}

JNIEXPORT jint JNICALL JNI(openNative)(JNIEnv *env, jclass cls, jobject fileDescriptor, jlong offset,
        jlong length, jint typedLetterMultiplier, jint fullWordMultiplier) {
    int fd = descriptorOf(env, fileDescriptor), handle = 1, capacity = 256;
    if (fd < 0 || length <= 0) return 0;
    while (handle <= MAX_DICTS && dicts[handle] != NULL) handle++;
    if (handle > MAX_DICTS) return 0;
    char *text = malloc(length + 1);
    jlong done = 0;
    while (done < length) {
        ssize_t n = pread(fd, text + done, length - done, offset + done);
        if (n <= 0) break;
        done += n;
    }
    text[done] = 0;
    Dict *d = calloc(1, sizeof(Dict));
    d->entries = malloc(capacity * sizeof(Entry));
    char *rest = NULL;
    for (char *line = strtok_r(text, "\r\n", &rest); line != NULL; line = strtok_r(NULL, "\r\n", &rest)) {
        char word[MAX_WORD_LENGTH + 2];
        int frequency;
        if (sscanf(line, "%49s %d", word, &frequency) != 2 || strlen(word) > MAX_WORD_LENGTH) continue;
        if (d->count == capacity) d->entries = realloc(d->entries, (capacity *= 2) * sizeof(Entry));
        strcpy(d->entries[d->count].word, word);
        d->entries[d->count++].frequency = frequency;
    }
    free(text);
    d->typedLetterMultiplier = typedLetterMultiplier;
    d->fullWordMultiplier = fullWordMultiplier;
    d->typeMode = DEFAULT_TYPE_MODE;
    d->maxLength = MAX_WORD_LENGTH;
    dicts[handle] = d;
    return handle;
}

JNIEXPORT void JNICALL JNI(closeNative)(JNIEnv *env, jclass cls, jint dict) {
    Dict *d = getDict(dict);
    if (d == NULL) return;
    free(d->entries);
    free(d);
    dicts[dict] = NULL;
}

/* index of the word in the dictionary (case-insensitive), or -1 */
static int findWord(JNIEnv *env, Dict *d, jcharArray word, jint length) {
    if (d == NULL || word == NULL || length < 0 || length > MAX_WORD_LENGTH) return -1;
    jchar chars[MAX_WORD_LENGTH];
    (*env)->GetCharArrayRegion(env, word, 0, length, chars);
    if ((*env)->ExceptionCheck(env)) return -1;
    for (int i = 0; i < d->count; i++) {
        const char *w = d->entries[i].word;
        int j = 0;
        while (j < length && w[j] != 0 && tolower((unsigned char) w[j]) == (chars[j] < 128 ? tolower(chars[j]) : -1)) j++;
        if (j == length && w[j] == 0) return i;
    }
    return -1;
}

JNIEXPORT jboolean JNICALL JNI(isValidWordNative)(JNIEnv *env, jclass cls, jint dict, jcharArray word,
        jint wordLength) {
    return findWord(env, getDict(dict), word, wordLength) >= 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL JNI(getWordFrequencyNative)(JNIEnv *env, jclass cls, jint dict, jcharArray word,
        jint length) {
    Dict *d = getDict(dict);
    int index = findWord(env, d, word, length);
    return index >= 0 ? d->entries[index].frequency : -1;
}

static int lowerCode(int code) {
    return code >= 0 && code < 128 ? tolower(code) : code;
}

/* does the letter belong to the keypad group of the key code (a letter of the group or its digit)? */
static int inKeypadGroup(int code, char letter) {
    code = lowerCode(code);
    for (int g = 0; g < 8; g++) {
        if (code == '2' + g || (code > 0 && code < 128 && strchr(keypadGroups[g], code) != NULL))
            return strchr(keypadGroups[g], letter) != NULL;
    }
    return 0;
}

static int byScore(const void *a, const void *b) {
    const Match *x = a, *y = b;
    return x->score != y->score ? (y->score > x->score ? 1 : -1) : x->index - y->index;
}

JNIEXPORT jint JNICALL JNI(getSuggestionsNative)(JNIEnv *env, jclass cls, jint dict, jintArray inputCodes,
        jint codesSize, jcharArray outputWords, jintArray frequencies, jint maxWordLength, jint maxWords,
        jint maxAlternatives, jint skipPos) {
    Dict *d = getDict(dict);
    if (d == NULL || codesSize < 0 || (*env)->GetArrayLength(env, inputCodes) < codesSize * maxAlternatives)
        return 0;
    jint *codes = (*env)->GetIntArrayElements(env, inputCodes, NULL);
    Match *matches = malloc((d->count + 1) * sizeof(Match));
    int found = 0;
    for (int i = 0; i < d->count; i++) {
        const char *w = d->entries[i].word;
        int length = strlen(w), score = d->entries[i].frequency, pos;
        if (length < codesSize || length > d->maxLength || length > maxWordLength) continue;
        for (pos = 0; pos < codesSize; pos++) {
            const jint *alternatives = codes + pos * maxAlternatives;
            char letter = tolower((unsigned char) w[pos]);
            int match = 0;
            if (d->typeMode == 1) {
                match = inKeypadGroup(alternatives[0], letter);
            } else {
                for (int j = 0; j < maxAlternatives && alternatives[j] != -1 && !match; j++)
                    match = lowerCode(alternatives[j]) == letter;
                if (match && lowerCode(alternatives[0]) == letter) score *= d->typedLetterMultiplier;
            }
            if (!match) break;
        }
        if (pos < codesSize) continue;
        if (length == codesSize) score *= d->fullWordMultiplier;
        matches[found].index = i;
        matches[found++].score = score;
    }
    (*env)->ReleaseIntArrayElements(env, inputCodes, codes, JNI_ABORT);
    qsort(matches, found, sizeof(Match), byScore);
    int room = (*env)->GetArrayLength(env, outputWords) / (maxWordLength > 0 ? maxWordLength : 1);
    int count = found < maxWords ? found : maxWords;
    if (count > room) count = room;
    if (count > (*env)->GetArrayLength(env, frequencies)) count = (*env)->GetArrayLength(env, frequencies);
    for (int k = 0; k < count; k++) {
        const char *w = d->entries[matches[k].index].word;
        jchar chars[MAX_WORD_LENGTH];
        int length = strlen(w);
        for (int j = 0; j < length; j++) chars[j] = (unsigned char) w[j];
        (*env)->SetCharArrayRegion(env, outputWords, k * maxWordLength, length, chars);
        (*env)->SetIntArrayRegion(env, frequencies, k, 1, &matches[k].score);
    }
    free(matches);
    return count;
}

JNIEXPORT void JNICALL JNI(resetEngineNative)(JNIEnv *env, jclass cls, jint dict) {
    Dict *d = getDict(dict);
    if (d == NULL) return;
    d->typeMode = DEFAULT_TYPE_MODE;
    d->maxLength = MAX_WORD_LENGTH;
}

JNIEXPORT void JNICALL JNI(setWordsLengthNative)(JNIEnv *env, jclass cls, jint dict, jint maxlength) {
    Dict *d = getDict(dict);
    if (d != NULL) d->maxLength = maxlength;
}

JNIEXPORT jint JNICALL JNI(updateTypeModeNative)(JNIEnv *env, jclass cls, jint dict, jint typemode,
        jboolean loadmodel) {
    Dict *d = getDict(dict);
    if (d == NULL) return 0;
    if (loadmodel) d->typeMode = typemode;
    return d->typeMode;
}
