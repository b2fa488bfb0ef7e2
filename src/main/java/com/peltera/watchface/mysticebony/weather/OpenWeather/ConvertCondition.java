package com.peltera.watchface.mysticebony.weather.OpenWeather;

public class ConvertCondition {

	/**
	 * Maps an OpenWeather condition id to the face's own icon code; several id groups share a
	 * code, e.g. 500 and 520 both give 11, and 781 and 900 both give 2.
	 */
	public static int ConvertConditionResult(int conditionResult) {

		// Thunderstorm: 200 - 232 OK = 4
		if (conditionResult >= 200 && conditionResult <= 232) {
			return 4;
		}
		// Drizzle: 300 - 321 OK = 9
		else if (conditionResult >= 300 && conditionResult <= 321) {
			return 9;
		}
		// Rain: 500 - 501 OK = 11
		else if (conditionResult >= 500 && conditionResult <= 501) {
			return 11;
		}
		// Rain: 502 - 504 OK = 12
		else if (conditionResult >= 502 && conditionResult <= 504) {
			return 12;
		}
		// Rain: 511 OK = 10
		else if (conditionResult == 511) {
			return 10;
		}
		// Rain: 520 - 521 OK = 11
		else if (conditionResult >= 520 && conditionResult <= 521) {
			return 11;
		}
		// Rain: 522 - 531 OK = 12
		else if (conditionResult >= 522 && conditionResult <= 531) {
			return 12;
		}
		// Snow: 600 OK = 14
		else if (conditionResult == 600) {
			return 14;
		}
		// Snow: 601 OK = 16
		else if (conditionResult == 601) {
			return 16;
		}
		// Snow: 602 OK = 41
		else if (conditionResult == 602) {
			return 41;
		}
		// Snow: 611 - 612 OK = 8
		else if (conditionResult >= 611 && conditionResult <= 612) {
			return 8;
		}
		// Snow: 615 - 620 OK = 5
		else if (conditionResult >= 615 && conditionResult <= 620) {
			return 5;
		}
		// Snow: 621 - 622 OK = 10
		else if (conditionResult >= 621 && conditionResult <= 622) {
			return 10;
		}
		// Atmosphere: 701 - 771 OK = 15
		else if (conditionResult >= 701 && conditionResult <= 771) {
			return 15;
		}
		// Atmosphere: 781 OK = 2
		else if (conditionResult == 781) {
			return 2;
		}
		// Clear: 800 OK = 32
		else if (conditionResult == 800) {
			return 32;
		}
		// Clouds: 801 - 804 OK = 44
		else if (conditionResult >= 801 && conditionResult <= 804) {
			return 44;
		}
		// Extreme: 900 - 902 OK = 2
		else if (conditionResult >= 900 && conditionResult <= 902) {
			return 2;
		}
		// Extreme: 903 OK = 25
		else if (conditionResult == 903) {
			return 25;
		}
		// Extreme: 904 OK = 36
		else if (conditionResult == 904) {
			return 36;
		}
		// Extreme: 905 OK = 24
		else if (conditionResult == 905) {
			return 24;
		}
		// Extreme: 906 OK = 17
		else if (conditionResult == 906) {
			return 17;
		}
		// Additional: 951 OK = 44
		else if (conditionResult == 951) {
			return 44;
		}
		// Additional: 952 - 955 OK = 20
		else if (conditionResult >= 952 && conditionResult <= 955) {
			return 20;
		}
		// Additional: 956 OK = 24
		else if (conditionResult == 956) {
			return 24;
		}
		// Additional: 957 - 959 OK = 24
		else if (conditionResult >= 957 && conditionResult <= 959) {
			return 24;
		}
		// Additional: 960 OK = 37
		else if (conditionResult == 960) {
			return 37;
		}
		// Additional: 961 - 962 OK = 2
		else if (conditionResult == 961 || conditionResult == 962) {
			return 2;
		}
		// Unknown condition
		else {
			// 3200 is the return value for every id not covered above, so callers can test for it
			// to detect an unmapped condition.
			return 3200;
		}
	}
}
