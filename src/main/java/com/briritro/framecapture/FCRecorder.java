package com.briritro.framecapture;

public class FCRecorder {

    public void start() {
    }

    public void stop() {
    }
}
