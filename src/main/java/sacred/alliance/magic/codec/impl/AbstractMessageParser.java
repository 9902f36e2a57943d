/*
 * Base for protocol parsers that keeps the settings every concrete codec shares: the width of the
 * packet length header, the message mapping, and the protobuf package paths with their pool size.
 * Setters run first. Then init passes each configured path to the subclass's initProtobufPackage,
 * the single path before the list entries.
 */
package sacred.alliance.magic.codec.impl;

import java.util.List;

import sacred.alliance.magic.core.codec.MessageParser;

/**
 * 协议解析器
 * 
 */
abstract public class AbstractMessageParser<In, Out> implements MessageParser<In, Out> {
	protected static final int USHORT_MAXVALUE = 65535;
	protected static final int SHORT_SIZE = 2;
	protected static final int INT_SIZE = 4;
	/**
	 * Byte width of the length header; the byte subclasses treat SHORT_SIZE as a two-byte short
	 * and any other value as a four-byte int.
	 */
	protected int packLengthPlace = SHORT_SIZE;
	protected MessageMapping mapping;
	protected String protobufPackagePath = "";
	protected List<String> protobufPackagePathList;
	protected int protobufPoolMaxSleeping = 1024;

	protected abstract void initProtobufPackage(String protobufPackagePath, int protobufPoolMaxSleeping) throws Exception;

	public void setMapping(MessageMapping mapping) {
		this.mapping = mapping;
	}

	public void setProtobufPackagePath(String protobufPackagePath) {
		this.protobufPackagePath = protobufPackagePath;
	}

	public void setProtobufPackagePathList(List<String> protobufPackagePathList) {
		this.protobufPackagePathList = protobufPackagePathList;
	}

	public void setProtobufPoolMaxSleeping(int protobufPoolMaxSleeping) {
		this.protobufPoolMaxSleeping = protobufPoolMaxSleeping;
	}

	public void setPackLengthPlace(int packLengthPlace) {
		this.packLengthPlace = packLengthPlace;
	}

	@Override
	public int getPackLengthPlace() {
		return this.packLengthPlace;
	}

	@Override
	public void init() throws Exception {
		// The single path is always passed, even at its empty default, so subclasses must accept a
		// blank path; a null list means there are no extra paths.
		initProtobufPackage(this.protobufPackagePath, this.protobufPoolMaxSleeping);
		if (null == this.protobufPackagePathList)
			return;
		for (String packagePath : this.protobufPackagePathList)
			initProtobufPackage(packagePath, this.protobufPoolMaxSleeping);
	}

}
