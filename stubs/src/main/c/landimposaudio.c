/*
 * Stands in for the native audio library "landimposaudio" (liblandimposaudio.so) that
 * com.landicorp.robert.comm.decode.SquareDecode loads. It gives SquareDecode's one native
 * method, Wave2Cmd: recorded samples in, the 0/1 unit stream that SquareDecode.Bit2Frame packs
 * into bytes out.
 *
 * The waveform is the one SquareEncode plays (F2F): every cell of mSamplePerBit samples starts
 * with a change of level, and a 1 changes level once more in its middle. A frame is 40 cells of
 * 1 as lead, then the bytes (11 cells each: start 0, 8 data bits, parity, stop 1), then 0 cells,
 * then silence. The units of a command start at the first 0 after the lead and end at the
 * silence. Samples below LEVEL count as silence. The state of a command that spans several
 * calls is kept per SquareDecode object; first != 0 starts afresh.
 *
 * Returns, as SquareDecode names them: 0 a command is complete (mCommand, mCmdLength), -1 the
 * samples ended inside a command, -2 no samples left, -3 an edge at a distance that is neither
 * half nor a whole cell broke the command, -4 no room for another decoder, -5 the command
 * outgrew mCommand, -6 bad arguments.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#define TRANS_SUCCESS 0
#define TRANS_ERROR_NOT_OVER (-1)
#define TRANS_ERROR_ALREADY_OVER (-2)
#define TRANS_ERROR_HAS_NOISE (-3)
#define TRANS_ERROR_MALLOC_MEMORY (-4)
#define TRANS_ERROR_WAVDATA_EXCEED (-5)
#define TRANS_ERROR_PARAMS_INVALID (-6)

#define LEVEL 2048      /* a sample above +LEVEL or below -LEVEL is a level, else silence */
#define LEAD_MIN 8      /* 1 cells that must come before the first start bit */
#define SLOTS 256       /* decoders alive at the same time (a calibration makes many; freed when collected) */
#define EDGE_NOISE (-1)
#define EDGE_HALF 1
#define EDGE_FULL 2

typedef struct {
    jweak owner;    /* the SquareDecode this state belongs to */
    int sign;       /* last level: 1 or -1; 0 after silence */
    int run;        /* samples since the last change of level */
    int quiet;      /* samples of silence in a row */
    int half;       /* half a 1 cell seen, waiting for its other half */
    int ones;       /* 1 cells in a row before the first start bit */
    int synced;     /* the first start bit came: units go to the command */
    int count;      /* units in the command */
} State;

static State slots[SLOTS];
static pthread_mutex_t slots_lock = PTHREAD_MUTEX_INITIALIZER;

static void restart(State *st)
{
    st->half = 0;
    st->ones = 0;
    st->synced = 0;
    st->count = 0;
}

static State *state_of(JNIEnv *env, jobject decoder, int first)
{
    State *found = NULL;
    State *unused = NULL;
    int i;

    pthread_mutex_lock(&slots_lock);
    for (i = 0; i < SLOTS; i++) {
        State *st = &slots[i];
        if (st->owner != NULL && (*env)->IsSameObject(env, st->owner, NULL)) {
            (*env)->DeleteWeakGlobalRef(env, st->owner);
            st->owner = NULL;
        }
        if (st->owner == NULL) {
            if (unused == NULL)
                unused = st;
        } else if (found == NULL && (*env)->IsSameObject(env, st->owner, decoder)) {
            found = st;
        }
    }
    if (found == NULL && unused != NULL) {
        found = unused;
        found->owner = (*env)->NewWeakGlobalRef(env, decoder);
        first = 1;
    }
    pthread_mutex_unlock(&slots_lock);

    if (found != NULL && first) {
        found->sign = 0;
        found->run = 0;
        found->quiet = 0;
        restart(found);
    }
    return found;
}

/* Kind of the edge that came `distance` samples after the previous one, for cells of width w. */
static int edge_kind(int distance, int w)
{
    if (4 * distance < w)
        return EDGE_NOISE;
    if (4 * distance < 3 * w)
        return EDGE_HALF;
    if (2 * distance < 3 * w)
        return EDGE_FULL;
    return EDGE_NOISE;
}

/* Takes one cell value; returns 0, or TRANS_ERROR_WAVDATA_EXCEED when the command is full. */
static int take_unit(State *st, int unit, jbyte *cmd, int capacity)
{
    if (!st->synced) {
        if (unit == 1) {
            st->ones++;
            return 0;
        }
        if (st->ones < LEAD_MIN) {
            st->ones = 0;
            return 0;
        }
        st->synced = 1;
    }
    if (st->count >= capacity)
        return TRANS_ERROR_WAVDATA_EXCEED;
    cmd[st->count++] = (jbyte) unit;
    return 0;
}

/* Runs the samples [*pos, length) through the state; returns a TRANS_ code. */
static int demodulate(State *st, const jshort *wave, int length, int *pos, int w,
                      jbyte *cmd, int capacity)
{
    while (*pos < length) {
        int x = wave[(*pos)++];
        int level = x > LEVEL ? 1 : (x < -LEVEL ? -1 : 0);
        int kind, ret = 0;

        st->run++;
        if (level == 0) {
            if (++st->quiet >= 2 * w && st->sign != 0) {
                st->sign = 0;
                if (st->synced && st->count >= 11)
                    return TRANS_SUCCESS;
                restart(st);
            }
            continue;
        }
        st->quiet = 0;
        if (st->sign == 0) {
            /* the first level after silence starts a cell */
            st->sign = level;
            st->run = 0;
            continue;
        }
        if (level == st->sign)
            continue;

        kind = edge_kind(st->run, w);
        st->sign = level;
        st->run = 0;
        if (kind == EDGE_NOISE) {
            int broken = st->synced;
            restart(st);
            if (broken)
                return TRANS_ERROR_HAS_NOISE;
        } else if (kind == EDGE_HALF) {
            st->half = !st->half;
            if (!st->half)
                ret = take_unit(st, 1, cmd, capacity);
        } else if (st->half && st->synced) {
            restart(st);
            return TRANS_ERROR_HAS_NOISE;
        } else {
            /* before the start bit, a lone half belongs to a 1 whose first half was missed */
            if (st->half) {
                st->half = 0;
                st->ones++;
            }
            ret = take_unit(st, 0, cmd, capacity);
        }
        if (ret != 0) {
            restart(st);
            return ret;
        }
    }
    return TRANS_ERROR_NOT_OVER;
}

JNIEXPORT jint JNICALL
Java_com_landicorp_robert_comm_decode_SquareDecode_Wave2Cmd(JNIEnv *env, jobject decoder,
        jobject wavdata, jint first, jobject command)
{
    jclass decoderClass, waveClass, commandClass;
    jfieldID fWave, fLength, fPos, fCommand, fCmdLength, fSamplePerBit;
    jshortArray waveArray;
    jbyteArray cmdArray;
    jshort *wave;
    jbyte *cmd;
    int length, pos, w, capacity, ret;
    State *st;

    if (wavdata == NULL || command == NULL)
        return TRANS_ERROR_PARAMS_INVALID;
    decoderClass = (*env)->GetObjectClass(env, decoder);
    waveClass = (*env)->GetObjectClass(env, wavdata);
    commandClass = (*env)->GetObjectClass(env, command);
    fSamplePerBit = (*env)->GetFieldID(env, decoderClass, "mSamplePerBit", "I");
    fWave = (*env)->GetFieldID(env, waveClass, "mWaveData", "[S");
    fLength = (*env)->GetFieldID(env, waveClass, "mDataLength", "I");
    fPos = (*env)->GetFieldID(env, waveClass, "mDataPos", "I");
    fCommand = (*env)->GetFieldID(env, commandClass, "mCommand", "[B");
    fCmdLength = (*env)->GetFieldID(env, commandClass, "mCmdLength", "I");
    if (!fSamplePerBit || !fWave || !fLength || !fPos || !fCommand || !fCmdLength)
        return TRANS_ERROR_PARAMS_INVALID;

    waveArray = (jshortArray) (*env)->GetObjectField(env, wavdata, fWave);
    cmdArray = (jbyteArray) (*env)->GetObjectField(env, command, fCommand);
    length = (*env)->GetIntField(env, wavdata, fLength);
    pos = (*env)->GetIntField(env, wavdata, fPos);
    w = (*env)->GetIntField(env, decoder, fSamplePerBit);
    if (waveArray == NULL || cmdArray == NULL || w < 4 || pos < 0
            || length > (*env)->GetArrayLength(env, waveArray))
        return TRANS_ERROR_PARAMS_INVALID;
    if (pos >= length)
        return TRANS_ERROR_ALREADY_OVER;

    st = state_of(env, decoder, first);
    if (st == NULL)
        return TRANS_ERROR_MALLOC_MEMORY;

    capacity = (*env)->GetArrayLength(env, cmdArray);
    wave = (*env)->GetShortArrayElements(env, waveArray, NULL);
    cmd = (*env)->GetByteArrayElements(env, cmdArray, NULL);
    if (wave == NULL || cmd == NULL) {
        if (wave != NULL)
            (*env)->ReleaseShortArrayElements(env, waveArray, wave, JNI_ABORT);
        if (cmd != NULL)
            (*env)->ReleaseByteArrayElements(env, cmdArray, cmd, JNI_ABORT);
        return TRANS_ERROR_MALLOC_MEMORY;
    }

    ret = demodulate(st, wave, length, &pos, w, cmd, capacity);
    if (ret == TRANS_SUCCESS) {
        (*env)->SetIntField(env, command, fCmdLength, st->count);
        restart(st);
    }
    (*env)->SetIntField(env, wavdata, fPos, pos);
    (*env)->ReleaseShortArrayElements(env, waveArray, wave, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, cmdArray, cmd, 0);
    return ret;
}
