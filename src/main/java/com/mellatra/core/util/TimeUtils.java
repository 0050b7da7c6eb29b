package com.mellatra.core.util;

import com.mellatra.utils.TimeHelper;

public class TimeUtils extends TimeHelper {
}
