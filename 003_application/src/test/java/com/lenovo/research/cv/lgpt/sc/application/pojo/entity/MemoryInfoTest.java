/*
 * Checks that MemoryInfo's getters give the same rounded results under a German default locale,
 * whose decimal separator is a comma.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import org.junit.jupiter.api.Test;

import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MemoryInfoTest {

    @Test
    void gettersRoundUnderACommaDecimalLocale() {
        Locale locale = Locale.getDefault();
        // The default locale is global to the JVM, so it is swapped here and restored in finally.
        Locale.setDefault(Locale.GERMANY);
        try {
            MemoryInfo memoryInfo = new MemoryInfo();
            memoryInfo.setToTal(4294967296.0);
            // 1073741824 + 5767168 bytes is 1029.5 units of 1048576 bytes, and the free count
            // comes to 3066.5. Used over total is 1029.5 / 4096 = 0.25134, which gives 25.13
            // percent.
            memoryInfo.setUsed(1073741824.0 + 5767168);
            memoryInfo.setFree(3221225472.0 - 5767168);
            assertEquals(4096.0, memoryInfo.getTotal());
            assertEquals(1029.5, memoryInfo.getUsed());
            assertEquals(3066.5, memoryInfo.getFree());
            assertEquals(25.13, memoryInfo.getUsage());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
