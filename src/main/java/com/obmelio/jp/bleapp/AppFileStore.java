/*
 * Process-wide singleton that opens, writes and deletes files in the app's private internal
 * storage through a stored Context. setContext must run before any open or clear call, because
 * each of those dereferences the context; BleApplication does this in onCreate, passing the
 * application itself.
 */
package com.obmelio.jp.bleapp;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 *
 * 名称 : AppFileStore
 * 説明 : 内部ストレージに対する入出力を行う
 *
 */
public class AppFileStore {

    private static AppFileStore instance = null;

    // コンテキスト
    private Context context;

    /**
     * コンストラクタ
     */
    private AppFileStore() {
    }

    /**
     *
     * 名称 : getInstance
     * 説明 : インスタンスの取得
     * @return AppFileStore
     */
    public static AppFileStore getInstance() {

        // インスタンスが存在しない場合は生成
        if (instance == null) {
            instance = new AppFileStore();
        }

        return instance;
    }

    /**
     * Opens in MODE_PRIVATE without append, so existing contents are replaced. An IOException is
     * dropped and null is returned, so callers must null-check.
     */
    public FileOutputStream openOutputFile(final String name) {
        FileOutputStream fos = null;

        try {
            fos = context.openFileOutput(name, Context.MODE_PRIVATE);
        } catch (IOException e) {

        }

        return fos;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns null instead of throwing when the file is missing or cannot be opened.
     */
    public FileInputStream openInputFile(final String name) {
        FileInputStream fis = null;

        try {
            fis = context.openFileInput(name);
        } catch (IOException e) {

        }

        return fis;
    }

    /**
     * Deletes every file the context lists in its private directory.
     */
    public void clearFiles() {
        for (String file : context.fileList()) {
            context.deleteFile(file);
        }
    }
}
