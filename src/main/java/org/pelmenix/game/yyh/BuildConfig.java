package org.pelmenix.game.yyh;

/** 应该用于关闭调试的开关，当正式打包时开关关闭*/
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
