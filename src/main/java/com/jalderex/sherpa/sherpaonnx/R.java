package com.jalderex.sherpa.sherpaonnx;

public final class R {

}
