package com.calnoza.lringoplus;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import app.instance.GlobalInstanceKt;
import app.instance.Holder;
import app.instance.Instance;
import app.io.StreamUtils;

/**
 * The README's example: a caller that counts a stream's bytes, discards output, and reads the
 * shared Instance through Holder.instance (GlobalInstanceKt.getInstance(Holder.INSTANCE) from Java).
 */
public class ReadmeExample {

	public static void main(String[] args) throws Exception {
		byte[] data = "Hello from Calnoza".getBytes(StandardCharsets.UTF_8);
		long size = StreamUtils.countBytes(new ByteArrayInputStream(data));
		OutputStream sink = StreamUtils.nullOutputStream();
		sink.write(data, 0, data.length);
		Instance shared = GlobalInstanceKt.getInstance(Holder.INSTANCE);
		System.out.println(size + " bytes counted; shared instance: " + (shared == Instance.getInstance()));
	}
}
