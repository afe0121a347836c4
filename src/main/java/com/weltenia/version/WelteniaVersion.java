/*
 * Holds the library's build version string.
 */
package com.weltenia.version;

/**
 * <pre>
 * com.weltenia.version
 * WelteniaVersion.java
 *
 * ## 본 라이브러리의 버전정보를 나타내는 클래스 ##
 * </pre>
 *
 */
final class WelteniaVersion {

	public static final String BUILD = "1.0.1";
}
