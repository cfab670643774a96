/*
 * Records, at construction, which class, method and line called into IT, by walking the current
 * thread's stack.
 */
package com.tencent.gcloud.msdk.tools;

/**
 * Where the IT method that made this was called from.
 */
public class Trace {
    public String clazzName = "Unknown";
    public String methodName = "Unknown";
    public int lineNum = -1;

    public Trace() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Frames are skipped until the first IT frame; the first frame after that run of IT frames
        // is the caller. With no IT frame on the stack, the fields keep Unknown and -1.
        boolean inIT = false;
        for (StackTraceElement element : stack) {
            boolean isIT = IT.class.getName().equals(element.getClassName());
            if (inIT && !isIT) {
                String className = element.getClassName();
                // Keeps only the simple name: "a.b.Foo" gives "Foo". A class with no package keeps
                // its whole name, because lastIndexOf returns -1.
                clazzName = className.substring(className.lastIndexOf('.') + 1);
                methodName = element.getMethodName();
                lineNum = element.getLineNumber();
                return;
            }
            inIT = inIT || isIT;
        }
    }
}
