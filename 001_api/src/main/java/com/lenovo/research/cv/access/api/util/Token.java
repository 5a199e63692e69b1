/*
 * Pairs a username with an expiry time; Lombok generates getters, constructor and builder.
 */
package com.lenovo.research.cv.access.api.util;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@AllArgsConstructor
@Builder
public class Token {
    String username;
    LocalDateTime expireDate;
}
