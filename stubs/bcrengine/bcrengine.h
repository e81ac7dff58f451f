/* Stands in for the native card engine (libBCREngine.so): declarations shared by its two C files. */
#ifndef BCRENGINE_H
#define BCRENGINE_H

#include <jni.h>
#include <leptonica/allheaders.h>

#define OCR_NOT_RECOGNIZABLE (-7)
#define OCR_NO_TEXT_LINE_IN_PAGE (-8)
#define OCR_ERROR_INITIALIZE (-9)
#define OCR_ERROR_BADINPUTDATA (-10)

PIX *bcr_read_file(const char *path);

#endif
