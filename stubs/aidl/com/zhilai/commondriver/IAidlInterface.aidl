// Stand-in for the AIDL interface of the locker board driver (com.zhilai.commondriver): every
// command goes in as JSON with an "action" field and the reply comes back as JSON.
package com.zhilai.commondriver;

interface IAidlInterface {
    String request(String json);
}
