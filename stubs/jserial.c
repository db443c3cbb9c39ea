/*
 * Stand-in for the native serial library "jserial64" (libjserial64.so) that
 * uk.co.norrotec.io.SerialConnection loads with System.loadLibrary. The real library is not
 * available; this one does the same work over POSIX termios on Linux, and runs as well on a
 * pseudo-terminal (for example one end of a `socat pty,raw,echo=0 pty,raw,echo=0` pair).
 * It exports exactly the native methods that SerialConnection declares.
 *
 * Failures are thrown as java.io.IOException, which SerialConnection turns into its own codes
 * (I102 for open, I103..I107 for settings). A read that waits out its timeout returns 0, which
 * SerialConnection turns into I120. A pseudo-terminal has no modem lines: RTS and DTR changes
 * are ignored there and CTS and DSR read as inactive; a character format it refuses (parity,
 * 7 data bits on some kernels) is left as it is.
 *
 * Built by Maven (pom.xml) into target/native/libjserial64.so.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/stat.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_uk_co_norrotec_io_SerialConnection_##name
#define CHUNK 4096

/* Per-port state the kernel does not keep: the read timeout and whether RTS frames writes. */
#define SLOTS 64
static struct port { int key; int timeout; int rs485; } ports[SLOTS]; /* key is fd + 1, 0 = free */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Ports hidden from getPortNames by setAttributes. */
struct hidden { struct hidden *next; char name[]; };
static struct hidden *hiddenList;

static void throwIo(JNIEnv *env, const char *what, int err) {
	char msg[512];
	snprintf(msg, sizeof msg, "%s: %s", what, strerror(err));
	jclass c = (*env)->FindClass(env, "java/io/IOException");
	if (c) (*env)->ThrowNew(env, c, msg);
}

static struct port *findPort(int fd) {
	struct port *p = NULL;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < SLOTS && !p; i++)
		if (ports[i].key == fd + 1) p = &ports[i];
	pthread_mutex_unlock(&lock);
	return p;
}

/* Takes a free slot for a newly opened port: no timeout, RTS not framing writes. */
static int claim(int fd) {
	int done = 0;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < SLOTS && !done; i++)
		if (ports[i].key == 0) {
			ports[i] = (struct port) { fd + 1, -1, 0 };
			done = 1;
		}
	pthread_mutex_unlock(&lock);
	return done;
}

/* True when the device has no modem control lines, as with a pseudo-terminal. */
static int noLine(int err) {
	return err == ENOTTY || err == EINVAL;
}

static int setLine(JNIEnv *env, int fd, int line, int on) {
	if (ioctl(fd, on ? TIOCMBIS : TIOCMBIC, &line) == 0 || noLine(errno)) return 0;
	throwIo(env, "Can't set modem line", errno);
	return -1;
}

static jboolean getLine(JNIEnv *env, int fd, int line) {
	int bits;
	if (ioctl(fd, TIOCMGET, &bits) == 0) return (bits & line) != 0;
	if (!noLine(errno)) throwIo(env, "Can't read modem lines", errno);
	return JNI_FALSE;
}

/* Clears the bits in mask from c_cflag and sets those in set. */
static void setCflag(JNIEnv *env, int fd, tcflag_t mask, tcflag_t set) {
	struct termios t;
	if (tcgetattr(fd, &t) != 0) { throwIo(env, "Can't read port settings", errno); return; }
	t.c_cflag = (t.c_cflag & ~mask) | set;
	if (tcsetattr(fd, TCSANOW, &t) == 0) return;
	/* A pseudo-terminal may refuse a character format it has no use for (parity, 7 bits):
	   it answers as a port without that setting. */
	int err = errno, bits;
	if (err != EINVAL || ioctl(fd, TIOCMGET, &bits) == 0 || !noLine(errno))
		throwIo(env, "Can't change port settings", err);
}

static jboolean hasCflag(int fd, tcflag_t mask, tcflag_t value) {
	struct termios t;
	return tcgetattr(fd, &t) == 0 && (t.c_cflag & mask) == value;
}

JNIEXPORT jint JNICALL FN(open)(JNIEnv *env, jobject self, jstring name) {
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	if (!path) return -1;
	/* O_NONBLOCK so that open does not wait for carrier; reads then block again. */
	int fd = open(path, O_RDWR | O_NOCTTY | O_NONBLOCK);
	struct termios t;
	if (fd >= 0 && fcntl(fd, F_SETFL, 0) == 0 && tcgetattr(fd, &t) == 0) {
		cfmakeraw(&t);
		t.c_cflag |= CLOCAL | CREAD;
		t.c_cc[VMIN] = 1;
		t.c_cc[VTIME] = 0;
		if (tcsetattr(fd, TCSANOW, &t) == 0) {
			if (!claim(fd)) errno = EMFILE;
		}
	}
	int err = errno;
	if (fd >= 0 && !findPort(fd)) { close(fd); fd = -1; }
	if (fd < 0) throwIo(env, path, err);
	(*env)->ReleaseStringUTFChars(env, name, path);
	return fd;
}

JNIEXPORT void JNICALL FN(close)(JNIEnv *env, jobject self, jint fd) {
	struct port *p = findPort(fd);
	if (p) p->key = 0;
	close(fd);
}

/* Waits up to the timeout set for the port, then returns the bytes available, or 0 if none. */
JNIEXPORT jint JNICALL FN(read)(JNIEnv *env, jobject self, jint fd, jbyteArray data,
		jint offset, jint len) {
	struct port *p = findPort(fd);
	int timeout = p ? p->timeout : -1;
	struct timespec end;
	clock_gettime(CLOCK_MONOTONIC, &end);
	end.tv_sec += timeout / 1000;
	end.tv_nsec += (timeout % 1000) * 1000000L;
	struct pollfd pfd = { fd, POLLIN, 0 };
	for (;;) {
		int r = poll(&pfd, 1, timeout);
		if (r > 0) break;
		if (r == 0) return 0;
		if (errno != EINTR) { throwIo(env, "Can't read", errno); return -1; }
		if (timeout > 0) {  /* interrupted: wait only for what is left */
			struct timespec now;
			clock_gettime(CLOCK_MONOTONIC, &now);
			long ms = (end.tv_sec - now.tv_sec) * 1000 + (end.tv_nsec - now.tv_nsec) / 1000000;
			timeout = ms > 0 ? (int) ms : 0;
		}
	}
	char buf[CHUNK];
	ssize_t n;
	do n = read(fd, buf, len < CHUNK ? len : CHUNK);
	while (n < 0 && errno == EINTR);
	if (n < 0) { throwIo(env, "Can't read", errno); return -1; }
	if (n == 0) { throwIo(env, "Can't read", EPIPE); return -1; }  /* end of file: line gone */
	(*env)->SetByteArrayRegion(env, data, offset, (jsize) n, (jbyte *) buf);
	return (jint) n;
}

JNIEXPORT void JNICALL FN(write)(JNIEnv *env, jobject self, jint fd, jbyteArray data,
		jint offset, jint len) {
	struct port *p = findPort(fd);
	int rs485 = p && p->rs485;
	char buf[CHUNK];
	if (rs485 && setLine(env, fd, TIOCM_RTS, 1)) return;
	while (len > 0) {
		int n = len < CHUNK ? len : CHUNK;
		(*env)->GetByteArrayRegion(env, data, offset, n, (jbyte *) buf);
		if ((*env)->ExceptionCheck(env)) return;
		for (int done = 0; done < n; ) {
			ssize_t w = write(fd, buf + done, n - done);
			if (w < 0 && errno == EINTR) continue;
			if (w < 0) { throwIo(env, "Can't write", errno); return; }
			done += w;
		}
		offset += n;
		len -= n;
	}
	if (rs485) {  /* RTS drops once the last bit has left */
		tcdrain(fd);
		setLine(env, fd, TIOCM_RTS, 0);
	}
}

JNIEXPORT void JNICALL FN(drain)(JNIEnv *env, jobject self, jint fd) {
	tcdrain(fd);
}

/* Discards whatever is waiting to be sent or read. */
JNIEXPORT void JNICALL FN(flush)(JNIEnv *env, jobject self, jint fd) {
	tcflush(fd, TCIOFLUSH);
}

/* Timeout in milliseconds for the following reads. */
JNIEXPORT void JNICALL FN(setTimeout)(JNIEnv *env, jobject self, jint fd, jint timeout) {
	struct port *p = findPort(fd);
	if (p) p->timeout = timeout;
}

#define S(n) { n, B##n }
static const struct { int bps; speed_t code; } speeds[] = {
	S(50), S(75), S(110), S(134), S(150), S(200), S(300), S(600), S(1200), S(1800), S(2400),
	S(4800), S(9600), S(19200), S(38400), S(57600), S(115200), S(230400), S(460800),
	S(500000), S(576000), S(921600), S(1000000), S(1152000), S(1500000), S(2000000),
	S(2500000), S(3000000), S(3500000), S(4000000)
};
#define NSPEEDS (sizeof speeds / sizeof speeds[0])

JNIEXPORT void JNICALL FN(setSpeed)(JNIEnv *env, jobject self, jint fd, jint speed) {
	struct termios t;
	size_t i = 0;
	while (i < NSPEEDS && speeds[i].bps != speed) i++;
	if (i == NSPEEDS) { throwIo(env, "Unsupported speed", EINVAL); return; }
	if (tcgetattr(fd, &t) != 0 || cfsetispeed(&t, speeds[i].code) != 0
			|| cfsetospeed(&t, speeds[i].code) != 0 || tcsetattr(fd, TCSANOW, &t) != 0)
		throwIo(env, "Can't set speed", errno);
}

JNIEXPORT jint JNICALL FN(getSpeed)(JNIEnv *env, jobject self, jint fd) {
	struct termios t;
	if (tcgetattr(fd, &t) != 0) return 0;
	speed_t code = cfgetospeed(&t);
	for (size_t i = 0; i < NSPEEDS; i++)
		if (speeds[i].code == code) return speeds[i].bps;
	return 0;
}

JNIEXPORT void JNICALL FN(setEightDataBits)(JNIEnv *env, jobject self, jint fd, jboolean eight) {
	setCflag(env, fd, CSIZE, eight ? CS8 : CS7);
}

JNIEXPORT void JNICALL FN(setTwoStopBits)(JNIEnv *env, jobject self, jint fd, jboolean two) {
	setCflag(env, fd, CSTOPB, two ? CSTOPB : 0);
}

JNIEXPORT void JNICALL FN(setParityEnable)(JNIEnv *env, jobject self, jint fd, jboolean on) {
	setCflag(env, fd, PARENB, on ? PARENB : 0);
}

JNIEXPORT void JNICALL FN(setOddParity)(JNIEnv *env, jobject self, jint fd, jboolean odd) {
	setCflag(env, fd, PARODD, odd ? PARODD : 0);
}

JNIEXPORT jboolean JNICALL FN(getEightDataBits)(JNIEnv *env, jobject self, jint fd) {
	return hasCflag(fd, CSIZE, CS8);
}

JNIEXPORT jboolean JNICALL FN(getTwoStopBits)(JNIEnv *env, jobject self, jint fd) {
	return hasCflag(fd, CSTOPB, CSTOPB);
}

JNIEXPORT jboolean JNICALL FN(getParityEnable)(JNIEnv *env, jobject self, jint fd) {
	return hasCflag(fd, PARENB, PARENB);
}

JNIEXPORT jboolean JNICALL FN(getOddParity)(JNIEnv *env, jobject self, jint fd) {
	return hasCflag(fd, PARODD, PARODD);
}

/*
 * Modes: 0 RTS held low, 1 RTS held high, 2 RTS/CTS hardware flow control,
 * 3 RS-485: RTS low while idle and high while this side sends.
 */
JNIEXPORT void JNICALL FN(setRtsControl)(JNIEnv *env, jobject self, jint fd, jint mode) {
	if (mode < 0 || mode > 3) { throwIo(env, "Unknown RTS mode", EINVAL); return; }
	struct port *p = findPort(fd);
	if (!p) { throwIo(env, "Can't set RTS mode", EBADF); return; }
	setCflag(env, fd, CRTSCTS, mode == 2 ? CRTSCTS : 0);
	if ((*env)->ExceptionCheck(env)) return;
	p->rs485 = mode == 3;
	setLine(env, fd, TIOCM_RTS, mode == 1 || mode == 2);
}

JNIEXPORT void JNICALL FN(setRts)(JNIEnv *env, jobject self, jint fd, jboolean on) {
	setLine(env, fd, TIOCM_RTS, on);
}

JNIEXPORT void JNICALL FN(setDtr)(JNIEnv *env, jobject self, jint fd, jboolean on) {
	setLine(env, fd, TIOCM_DTR, on);
}

JNIEXPORT jboolean JNICALL FN(getCts)(JNIEnv *env, jobject self, jint fd) {
	return getLine(env, fd, TIOCM_CTS);
}

JNIEXPORT jboolean JNICALL FN(getDsr)(JNIEnv *env, jobject self, jint fd) {
	return getLine(env, fd, TIOCM_DSR);
}

/* Links, so that SerialConnection.isAvailable knows the library is loaded. */
JNIEXPORT void JNICALL FN(checkLoaded)(JNIEnv *env, jclass cls) {
}

/* Bit 1 (ATTRIBUTE_HIDDEN) hides the port from getPortNames; it lasts while the program runs. */
JNIEXPORT void JNICALL FN(setAttributes)(JNIEnv *env, jclass cls, jstring name,
		jint set, jint clear) {
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	if (!path) return;
	struct stat st;
	if (stat(path, &st) != 0) {
		throwIo(env, path, errno);
	}
	else {
		pthread_mutex_lock(&lock);
		struct hidden **h = &hiddenList;
		while (*h && strcmp((*h)->name, path) != 0) h = &(*h)->next;
		if ((set & 1) && !*h && (*h = malloc(sizeof **h + strlen(path) + 1))) {
			(*h)->next = NULL;
			strcpy((*h)->name, path);
		}
		else if ((clear & 1) && !(set & 1) && *h) {
			struct hidden *gone = *h;
			*h = gone->next;
			free(gone);
		}
		pthread_mutex_unlock(&lock);
	}
	(*env)->ReleaseStringUTFChars(env, name, path);
}

static int isSerial(const struct dirent *d) {
	static const char *const prefixes[] = { "ttyS", "ttyUSB", "ttyACM", "ttyAMA" };
	for (size_t i = 0; i < sizeof prefixes / sizeof prefixes[0]; i++) {
		size_t n = strlen(prefixes[i]);
		if (strncmp(d->d_name, prefixes[i], n) != 0 || d->d_name[n] < '0' || d->d_name[n] > '9')
			continue;
		/* The kernel makes ttyS nodes whether or not a UART is fitted; its type says. */
		char file[300];
		snprintf(file, sizeof file, "/sys/class/tty/%s/type", d->d_name);
		FILE *f = fopen(file, "r");
		int type = -1;
		if (f) {
			if (fscanf(f, "%d", &type) != 1) type = -1;
			fclose(f);
		}
		return type != 0;
	}
	return 0;
}

static int isPts(const struct dirent *d) {
	return d->d_name[0] >= '0' && d->d_name[0] <= '9';
}

/* Serial devices present, then pseudo-terminals, as paths that open accepts. */
JNIEXPORT jobjectArray JNICALL FN(getPortNames)(JNIEnv *env, jclass cls) {
	struct dirent **dev = NULL, **pts = NULL;
	int ndev = scandir("/dev", &dev, isSerial, versionsort);
	int npts = scandir("/dev/pts", &pts, isPts, versionsort);
	if (ndev < 0) ndev = 0;
	if (npts < 0) npts = 0;
	char (*names)[300] = malloc(sizeof *names * (ndev + npts + 1));
	int count = 0;
	for (int i = 0; i < ndev + npts; i++) {
		struct dirent *d = i < ndev ? dev[i] : pts[i - ndev];
		if (names) {
			snprintf(names[count], sizeof *names, i < ndev ? "/dev/%s" : "/dev/pts/%s", d->d_name);
			pthread_mutex_lock(&lock);
			struct hidden *h = hiddenList;
			while (h && strcmp(h->name, names[count]) != 0) h = h->next;
			pthread_mutex_unlock(&lock);
			if (!h) count++;
		}
		free(d);
	}
	free(dev);
	free(pts);
	jobjectArray result = NULL;
	jclass string = (*env)->FindClass(env, "java/lang/String");
	if (names && string && (result = (*env)->NewObjectArray(env, count, string, NULL)))
		for (int i = 0; i < count && !(*env)->ExceptionCheck(env); i++)
			(*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, names[i]));
	if (!names) throwIo(env, "Can't list ports", ENOMEM);
	free(names);
	return result;
}
