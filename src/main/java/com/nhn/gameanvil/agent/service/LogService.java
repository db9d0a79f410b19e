/*
 * Lists and reads the files in the log folder under an instance's path. getFile() reads in chunks:
 * it returns the bytes from offset and the offset after them, which the caller sends back to
 * continue. getFileSize() tells the caller how far the file extends.
 */
package com.nhn.gameanvil.agent.service;

import com.nhn.gameanvil.agent.model.ApiResponse;
import com.nhn.gameanvil.agent.model.ResultCode;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import lombok.SneakyThrows;

import org.json.simple.JSONObject;
import org.springframework.stereotype.Service;

/**
 *  read the log files of an instance : <path>/log
 */
@Service
public class LogService {
    /** the most bytes that one read returns; the answer's offset tells where the next read goes on */
    private static final long MAX_READ_SIZE = 1024 * 1024;

    public ApiResponse getFileList(String instanceId, String type, String path) {
        File folder = new File(path, "log");
        String[] fileNames = folder.list();
        // list() returns null when the folder is missing or not a directory; an empty folder gives
        // an empty list instead.
        if (fileNames == null) {
            return new ApiResponse(ResultCode.FILE_NOT_FOUND.args(folder).getHeader(), null);
        }

        JSONObject json = new JSONObject();
        json.put("fileList", Arrays.asList(fileNames));
        return new ApiResponse(ResultCode.SUCCESS.getHeader(), json);
    }

    @SneakyThrows
    public ApiResponse getFile(String instanceId, String type, String path, String logFileName, long offset) {
        File file = new File(new File(path, "log"), logFileName);
        if (!file.isFile()) {
            return new ApiResponse(ResultCode.FILE_NOT_FOUND.args(file).getHeader(), null);
        }

        JSONObject json = new JSONObject();
        try (RandomAccessFile reader = new RandomAccessFile(file, "r")) {
            long length = reader.length();
            // The count is the rest of the file, capped at 1 MiB and never negative, so the int
            // cast can't overflow. An offset past the end reads nothing. E.g. an 8-byte file at
            // offset 4 reads 4 bytes; a 3 GiB file at offset 0 reads 1048576.
            byte[] bytes = new byte[(int) Math.min(MAX_READ_SIZE, Math.max(0, length - offset))];
            // Clamping the seek keeps the returned offset at the file length when the caller asks
            // beyond it.
            reader.seek(Math.min(offset, length));
            reader.readFully(bytes);
            // A chunk can end inside a multibyte UTF-8 character, which then decodes as
            // replacement characters.
            json.put("text", new String(bytes, StandardCharsets.UTF_8));
            json.put("offset", reader.getFilePointer());
        }
        return new ApiResponse(ResultCode.SUCCESS.getHeader(), json);
    }

    public ApiResponse getFileSize(String instanceId, String type, String path, String logFileName) {
        File file = new File(new File(path, "log"), logFileName);
        if (!file.isFile()) {
            return new ApiResponse(ResultCode.FILE_NOT_FOUND.args(file).getHeader(), null);
        }

        JSONObject json = new JSONObject();
        json.put("size", file.length());
        return new ApiResponse(ResultCode.SUCCESS.getHeader(), json);
    }
}
