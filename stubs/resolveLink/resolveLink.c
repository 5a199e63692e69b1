/*
 * Stand-in for the Windows native library resolveLink, which resolves a .lnk shortcut to its target.
 * On Linux a ".lnk" in the monitored folder is a symbolic link to the document: resolveTarget reads
 * the link and writes its absolute target into out (at most 1040 bytes, wchar_t being 4 bytes here).
 * It returns 0 on success, or non-zero when the path is no symbolic link or can't be resolved.
 */
#include <limits.h>
#include <stddef.h>
#include <string.h>
#include <unistd.h>
#include <wchar.h>

#define OUT_BYTES 1040

static size_t to_utf8(const wchar_t *in, char *out, size_t size) {
    size_t n = 0;
    for (; *in; in++) {
        unsigned long c = (unsigned long) *in;
        char buf[4];
        size_t len;
        if (c < 0x80) { buf[0] = (char) c; len = 1; }
        else if (c < 0x800) { buf[0] = (char) (0xC0 | (c >> 6)); buf[1] = (char) (0x80 | (c & 0x3F)); len = 2; }
        else if (c < 0x10000) { buf[0] = (char) (0xE0 | (c >> 12)); buf[1] = (char) (0x80 | ((c >> 6) & 0x3F));
            buf[2] = (char) (0x80 | (c & 0x3F)); len = 3; }
        else { buf[0] = (char) (0xF0 | (c >> 18)); buf[1] = (char) (0x80 | ((c >> 12) & 0x3F));
            buf[2] = (char) (0x80 | ((c >> 6) & 0x3F)); buf[3] = (char) (0x80 | (c & 0x3F)); len = 4; }
        if (n + len >= size) return (size_t) -1;
        memcpy(out + n, buf, len);
        n += len;
    }
    out[n] = '\0';
    return n;
}

static int from_utf8(const char *in, wchar_t *out, size_t capacity) {
    size_t n = 0;
    const unsigned char *s = (const unsigned char *) in;
    while (*s) {
        unsigned long c;
        int extra;
        if (*s < 0x80) { c = *s; extra = 0; }
        else if ((*s & 0xE0) == 0xC0) { c = *s & 0x1F; extra = 1; }
        else if ((*s & 0xF0) == 0xE0) { c = *s & 0x0F; extra = 2; }
        else if ((*s & 0xF8) == 0xF0) { c = *s & 0x07; extra = 3; }
        else return 4;
        s++;
        for (; extra > 0; extra--, s++) {
            if ((*s & 0xC0) != 0x80) return 4;
            c = (c << 6) | (*s & 0x3F);
        }
        if (n + 1 >= capacity) return 5;
        out[n++] = (wchar_t) c;
    }
    out[n] = L'\0';
    return 0;
}

int resolveTarget(const wchar_t *link, wchar_t *out) {
    char path[PATH_MAX];
    char target[PATH_MAX];
    char absolute[2 * PATH_MAX];
    if (link == NULL || out == NULL || to_utf8(link, path, sizeof path) == (size_t) -1) {
        return 1;
    }
    ssize_t len = readlink(path, target, sizeof target - 1);
    if (len < 0) {
        return 2;
    }
    target[len] = '\0';
    if (target[0] == '/') {
        strcpy(absolute, target);
    } else {
        const char *slash = strrchr(path, '/');
        size_t dir = slash == NULL ? 0 : (size_t) (slash - path + 1);
        if (dir + (size_t) len >= sizeof absolute) {
            return 3;
        }
        memcpy(absolute, path, dir);
        strcpy(absolute + dir, target);
    }
    return from_utf8(absolute, out, OUT_BYTES / sizeof(wchar_t));
}
