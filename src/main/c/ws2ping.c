/*
 * ws2ping: the native side of com.adventnet.util.NativePing (JNI, Linux).
 *
 * All pings share one raw ICMP socket (root or CAP_NET_RAW). Echo requests carry the
 * process id as identifier. The listener hands each echo reply with that identifier to
 * pingResult(seqno), or, for the sequence numbers below 12 that network and broadcast
 * requests use, to the observers of the NativePing that sent them.
 */
#include <arpa/inet.h>
#include <errno.h>
#include <netdb.h>
#include <netinet/ip.h>
#include <netinet/ip_icmp.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include "com_adventnet_util_NativePing.h"

#define NET_SEQNO	1		// Network and broadcast requests; host pings use 12 and up

static volatile int sock = -1, generation = 0;	// generation counts the closes, to end the listener
static int ident, debuglevel = 1, maxpackets = 10, sleepms = 1;
static FILE *logfile;
static jobject netsender;		// Global reference to the NativePing that last pinged a network
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;	// Guards logfile and netsender

static void logmsg(int level, const char *format, ...)
{
	va_list ap;

	pthread_mutex_lock(&lock);
	if(logfile != NULL && debuglevel >= level)
	{
		va_start(ap, format);
		vfprintf(logfile, format, ap);
		va_end(ap);
		fputc('\n', logfile);
		fflush(logfile);
	}
	pthread_mutex_unlock(&lock);
}

static void sleepmillis(int ms)
{
	struct timespec ts = { ms / 1000, (ms % 1000) * 1000000L };

	nanosleep(&ts, NULL);
}

static unsigned short checksum(const unsigned short *p, int len)
{
	unsigned long sum = 0;

	for(; len > 1; len -= 2)
		sum += *p++;
	sum = (sum >> 16) + (sum & 0xffff);
	sum += sum >> 16;
	return (unsigned short) ~sum;
}

static int resolve(const char *host, struct in_addr *addr)
{
	struct addrinfo hints = { .ai_family = AF_INET }, *res;

	if(getaddrinfo(host, NULL, &hints, &res) != 0)
	{
		logmsg(1, "cannot resolve %s", host);
		return -1;
	}
	*addr = ((struct sockaddr_in *) res->ai_addr)->sin_addr;
	freeaddrinfo(res);
	return 0;
}

static int sendecho(int seqno, uint32_t to)
{
	char packet[64] = { 0 }, name[INET_ADDRSTRLEN];
	struct icmphdr *icmp = (struct icmphdr *) packet;
	struct sockaddr_in sin = { .sin_family = AF_INET, .sin_addr.s_addr = htonl(to) };
	int ret;

	icmp->type = ICMP_ECHO;
	icmp->un.echo.id = htons(ident);
	icmp->un.echo.sequence = htons(seqno);
	icmp->checksum = checksum((unsigned short *) packet, sizeof packet);
	inet_ntop(AF_INET, &sin.sin_addr, name, sizeof name);
	logmsg(2, "echo request %d to %s", seqno, name);		// Before the send, as the reply may come at once
	ret = sock < 0 ? -1 : sendto(sock, packet, sizeof packet, 0, (struct sockaddr *) &sin, sizeof sin);
	if(ret < 0)
	{
		logmsg(1, "echo request %d to %s not sent: %s", seqno, name, sock < 0 ? "no socket" : strerror(errno));
		return -1;
	}
	return 0;
}

/*
 * Reads the address and netmask of a network into host byte order and makes obj the
 * NativePing whose observers get the replies. Returns -1 when either is not valid.
 */
static int network(JNIEnv *env, jobject obj, jstring host, jstring netmask, uint32_t *net, uint32_t *mask)
{
	const char *h = (*env)->GetStringUTFChars(env, host, NULL);
	const char *m = (*env)->GetStringUTFChars(env, netmask, NULL);
	struct in_addr addr, msk;
	jobject old;
	int bad = resolve(h, &addr) || inet_pton(AF_INET, m, &msk) != 1;

	if(!bad)
	{
		*mask = ntohl(msk.s_addr);
		*net = ntohl(addr.s_addr) & *mask;
		bad = (~*mask & (~*mask + 1)) != 0;	// The mask's ones must be contiguous
	}
	if(bad)
		logmsg(1, "not a valid network: %s %s", h, m);
	(*env)->ReleaseStringUTFChars(env, host, h);
	(*env)->ReleaseStringUTFChars(env, netmask, m);
	if(bad)
		return -1;

	pthread_mutex_lock(&lock);
	old = netsender;
	netsender = (*env)->NewGlobalRef(env, obj);
	pthread_mutex_unlock(&lock);
	if(old != NULL)
		(*env)->DeleteGlobalRef(env, old);
	return 0;
}

JNIEXPORT void JNICALL Java_com_adventnet_util_NativePing_setprocessid(JNIEnv *env, jobject obj)
{
	ident = getpid() & 0xffff;
}

JNIEXPORT void JNICALL Java_com_adventnet_util_NativePing_openlogfile(JNIEnv *env, jobject obj, jstring name)
{
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);

	pthread_mutex_lock(&lock);
	if(logfile != NULL)
		fclose(logfile);
	logfile = fopen(n, "a");		// NULL, and so no logging, when it cannot be opened
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, name, n);
}

JNIEXPORT void JNICALL Java_com_adventnet_util_NativePing_setdebuggerlevel(JNIEnv *env, jobject obj, jint level)
{
	debuglevel = level;
}

JNIEXPORT void JNICALL Java_com_adventnet_util_NativePing_setmaxpacketbeforesleep(JNIEnv *env, jobject obj, jint count)
{
	maxpackets = count;
}

JNIEXPORT void JNICALL Java_com_adventnet_util_NativePing_setsleeptimeduringpingnet(JNIEnv *env, jobject obj, jint msec)
{
	sleepms = msec;
}

JNIEXPORT void JNICALL Java_com_adventnet_util_NativePing_closecommonsocket(JNIEnv *env, jobject obj)
{
	int fd = sock;

	if(fd < 0)
		return;
	sock = -1;
	generation++;
	shutdown(fd, SHUT_RDWR);	// Wakes the listener blocked on the socket
	close(fd);
}

JNIEXPORT jint JNICALL Java_com_adventnet_util_NativePing_createcommonsocket(JNIEnv *env, jobject obj)
{
	int on = 1, fd, err;

	Java_com_adventnet_util_NativePing_closecommonsocket(env, obj);
	fd = socket(AF_INET, SOCK_RAW, IPPROTO_ICMP);
	if(fd < 0)
	{
		err = errno;
		logmsg(1, "cannot open the raw ICMP socket: %s", strerror(err));
		return err;
	}
	setsockopt(fd, SOL_SOCKET, SO_BROADCAST, &on, sizeof on);
	sock = fd;
	return 0;
}

JNIEXPORT void JNICALL Java_com_adventnet_util_NativePing_startthelistener(JNIEnv *env, jobject obj)
{
	int fd = sock, gen = generation, seqno;
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID result = (*env)->GetMethodID(env, cls, "pingResult", "(I)V");
	jmethodID changed = (*env)->GetMethodID(env, cls, "setChanged", "()V");
	jmethodID notify = (*env)->GetMethodID(env, cls, "notifyObservers", "(Ljava/lang/Object;)V");
	unsigned char buf[1500];
	char from[INET_ADDRSTRLEN];
	struct sockaddr_in sin;
	socklen_t len;
	ssize_t n;
	struct iphdr *ip = (struct iphdr *) buf;
	struct icmphdr *icmp;
	jobject sender;
	jstring address;

	while(gen == generation)
	{
		len = sizeof sin;
		n = recvfrom(fd, buf, sizeof buf, 0, (struct sockaddr *) &sin, &len);
		if(gen != generation || n == 0 || (n < 0 && errno != EINTR))
			break;
		icmp = (struct icmphdr *) (buf + ip->ihl * 4);
		if(n < ip->ihl * 4 + ICMP_MINLEN || icmp->type != ICMP_ECHOREPLY || ntohs(icmp->un.echo.id) != ident)
			continue;
		seqno = ntohs(icmp->un.echo.sequence);
		inet_ntop(AF_INET, &sin.sin_addr, from, sizeof from);
		logmsg(2, "echo reply %d received from %s", seqno, from);
		if(seqno >= 12)
		{
			(*env)->CallVoidMethod(env, obj, result, seqno);
			continue;
		}
		pthread_mutex_lock(&lock);
		sender = netsender == NULL ? NULL : (*env)->NewLocalRef(env, netsender);
		pthread_mutex_unlock(&lock);
		if(sender == NULL)
			continue;
		address = (*env)->NewStringUTF(env, from);
		(*env)->CallVoidMethod(env, sender, changed);
		(*env)->CallVoidMethod(env, sender, notify, address);
		(*env)->DeleteLocalRef(env, address);
		(*env)->DeleteLocalRef(env, sender);
	}
}

JNIEXPORT jint JNICALL Java_com_adventnet_util_NativePing_sendechotohost(JNIEnv *env, jobject obj, jint seqno, jstring host)
{
	const char *h = (*env)->GetStringUTFChars(env, host, NULL);
	struct in_addr to;
	int ret = resolve(h, &to) != 0 ? -1 : sendecho(seqno, ntohl(to.s_addr));

	(*env)->ReleaseStringUTFChars(env, host, h);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_adventnet_util_NativePing_sendechotonet(JNIEnv *env, jobject obj, jstring hostname, jstring netmask, jint timeout)
{
	uint32_t net, mask, a;
	int count = 0;

	if(sock < 0)
	{
		logmsg(1, "network ping not sent: no socket");
		return -1;
	}
	if(network(env, obj, hostname, netmask, &net, &mask) != 0)
		return -1;

	// Every host address, from the network address + 1 up to the broadcast address - 1
	for(a = net + 1; a < (net | ~mask); a++)
	{
		sendecho(NET_SEQNO, a);
		if(++count >= maxpackets)
		{
			count = 0;
			sleepmillis(sleepms);
		}
	}
	sleepmillis(timeout);		// The listener hands on the replies meanwhile
	return 0;
}

JNIEXPORT jint JNICALL Java_com_adventnet_util_NativePing_sendechobroadcast(JNIEnv *env, jobject obj, jstring netmask, jstring host)
{
	uint32_t net, mask;

	if(network(env, obj, host, netmask, &net, &mask) != 0)
		return -1;
	return sendecho(NET_SEQNO, net | ~mask);
}
