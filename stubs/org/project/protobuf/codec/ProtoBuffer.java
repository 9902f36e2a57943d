/*
 * Stand-in for the outside protobuf codec library, which no registry serves. Written for this
 * project from its callers; see README.md. It packs a Message's commandId and then its own
 * fields (superclass fields first, each class in declaration order; primitives, String and
 * byte[]) into a DataOutput, or into a line-per-field String, and unpacks them into a new
 * instance of the given class from a DataInput, an IoBuffer or such a String.
 */
package org.project.protobuf.codec;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.buffer.IoBuffer;

import sacred.alliance.magic.core.Message;

public class ProtoBuffer<In, Out> {

	private final Map<Class<?>, List<Field>> fieldCache = new ConcurrentHashMap<Class<?>, List<Field>>();

	/**
	 * Field layouts are read on first use of each class, so there is nothing to prepare here.
	 */
	public void init(String packagePath, int poolMaxSleeping) throws Exception {
	}

	/**
	 * Writes into out when it is a DataOutput and returns it; otherwise returns the String form.
	 */
	@SuppressWarnings("unchecked")
	public Out pack(Message message, Out out) throws MessageProcessException {
		try {
			if (out instanceof DataOutput) {
				DataOutput dos = (DataOutput) out;
				dos.writeShort(message.getCommandId());
				for (Field f : fields(message.getClass())) {
					write(dos, f.getType(), f.get(message));
				}
				return out;
			}
			StringBuilder sb = new StringBuilder().append(message.getCommandId());
			for (Field f : fields(message.getClass())) {
				Object v = f.get(message);
				sb.append('\n').append(f.getName()).append('=');
				if (v instanceof byte[]) {
					v = new String((byte[]) v, StandardCharsets.ISO_8859_1);
				}
				if (null != v) {
					sb.append(URLEncoder.encode(String.valueOf(v), "UTF-8"));
				}
			}
			return (Out) sb.toString();
		} catch (Exception e) {
			throw new MessageProcessException("pack error: " + message.getClass().getName(), e);
		}
	}

	/**
	 * Reads the fields that follow the commandId, which the caller has already read.
	 */
	public <T extends Message> T unpack(int commandId, Class<T> clazz, In in) throws MessageProcessException {
		try {
			DataInput dis = in instanceof IoBuffer ? new DataInputStream(((IoBuffer) in).asInputStream()) : (DataInput) in;
			T message = clazz.newInstance();
			message.setCommandId((short) commandId);
			for (Field f : fields(clazz)) {
				f.set(message, read(dis, f.getType()));
			}
			return message;
		} catch (Exception e) {
			throw new MessageProcessException("unpack error: commandId=" + commandId + " " + clazz, e);
		}
	}

	/**
	 * Reads the String form that pack wrote.
	 */
	public <T extends Message> T unpack(Class<T> clazz, In in) throws MessageProcessException {
		try {
			String[] lines = ((String) in).split("\n", -1);
			T message = clazz.newInstance();
			message.setCommandId(Short.parseShort(lines[0]));
			List<Field> fields = fields(clazz);
			for (int i = 0; i < fields.size(); i++) {
				Field f = fields.get(i);
				String line = lines[i + 1];
				if (!line.startsWith(f.getName() + "=")) {
					throw new MessageProcessException("expected field " + f.getName() + ": " + line);
				}
				f.set(message, parse(f.getType(), line.substring(f.getName().length() + 1)));
			}
			return message;
		} catch (MessageProcessException e) {
			throw e;
		} catch (Exception e) {
			throw new MessageProcessException("unpack error: " + clazz, e);
		}
	}

	public String toString(Message message) {
		if (null == message) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(message.getClass().getSimpleName());
		sb.append("{commandId=").append(message.getCommandId());
		try {
			for (Field f : fields(message.getClass())) {
				Object v = f.get(message);
				sb.append(", ").append(f.getName()).append('=');
				sb.append(v instanceof byte[] ? ((byte[]) v).length + " bytes" : v);
			}
		} catch (IllegalAccessException e) {
			sb.append(", ").append(e);
		}
		return sb.append('}').toString();
	}

	private List<Field> fields(Class<?> clazz) {
		List<Field> list = fieldCache.get(clazz);
		if (null != list) {
			return list;
		}
		list = new ArrayList<Field>();
		if (!Message.class.isAssignableFrom(clazz) || clazz == Message.class) {
			return list;
		}
		list.addAll(fields(clazz.getSuperclass()));
		for (Field f : clazz.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		fieldCache.put(clazz, list);
		return list;
	}

	private void write(DataOutput out, Class<?> type, Object v) throws Exception {
		if (type == int.class) {
			out.writeInt((Integer) v);
		} else if (type == long.class) {
			out.writeLong((Long) v);
		} else if (type == short.class) {
			out.writeShort((Short) v);
		} else if (type == byte.class) {
			out.writeByte((Byte) v);
		} else if (type == boolean.class) {
			out.writeBoolean((Boolean) v);
		} else if (type == float.class) {
			out.writeFloat((Float) v);
		} else if (type == double.class) {
			out.writeDouble((Double) v);
		} else if (type == char.class) {
			out.writeChar((Character) v);
		} else if (type == String.class || type == byte[].class) {
			byte[] b = v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8) : (byte[]) v;
			out.writeInt(null == b ? -1 : b.length);
			if (null != b) {
				out.write(b);
			}
		} else {
			throw new MessageProcessException("unsupported field type " + type.getName());
		}
	}

	private Object read(DataInput in, Class<?> type) throws Exception {
		if (type == int.class) {
			return in.readInt();
		} else if (type == long.class) {
			return in.readLong();
		} else if (type == short.class) {
			return in.readShort();
		} else if (type == byte.class) {
			return in.readByte();
		} else if (type == boolean.class) {
			return in.readBoolean();
		} else if (type == float.class) {
			return in.readFloat();
		} else if (type == double.class) {
			return in.readDouble();
		} else if (type == char.class) {
			return in.readChar();
		} else if (type == String.class || type == byte[].class) {
			int len = in.readInt();
			if (len < 0) {
				return null;
			}
			byte[] b = new byte[len];
			in.readFully(b);
			return type == String.class ? new String(b, StandardCharsets.UTF_8) : b;
		}
		throw new MessageProcessException("unsupported field type " + type.getName());
	}

	private Object parse(Class<?> type, String text) throws Exception {
		if (text.isEmpty() && !type.isPrimitive()) {
			return type == String.class ? "" : null;
		}
		String v = URLDecoder.decode(text, "UTF-8");
		if (type == String.class) {
			return v;
		} else if (type == byte[].class) {
			return v.getBytes(StandardCharsets.ISO_8859_1);
		} else if (type == char.class) {
			return v.charAt(0);
		} else if (type == int.class) {
			return Integer.valueOf(v);
		} else if (type == long.class) {
			return Long.valueOf(v);
		} else if (type == short.class) {
			return Short.valueOf(v);
		} else if (type == byte.class) {
			return Byte.valueOf(v);
		} else if (type == boolean.class) {
			return Boolean.valueOf(v);
		} else if (type == float.class) {
			return Float.valueOf(v);
		} else if (type == double.class) {
			return Double.valueOf(v);
		}
		throw new MessageProcessException("unsupported field type " + type.getName());
	}
}
