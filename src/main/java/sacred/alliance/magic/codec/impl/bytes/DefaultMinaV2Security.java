/*
 * Scrambles session traffic and rejects replayed messages. sendMessage stamps each sequenced
 * message with the low byte of a per-session counter. encrypt and decrypt XOR the bytes after that
 * sequence byte with a repeating key: the session's random key, the sequence byte, and a ring
 * number that counts laps of 256 sequences. recvMessage keeps a 34-byte session array holding a
 * bitmap of seen sequences plus the current lap and quadrant, and uses it to reject duplicates and
 * numbers outside a sliding window. A session only takes part once it holds a non-zero random key,
 * and only command ids within the configured range are scrambled.
 */
package sacred.alliance.magic.codec.impl.bytes;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

import sacred.alliance.magic.core.Message;
import sacred.alliance.magic.core.SeqableMessage;
import sacred.alliance.magic.core.codec.MessageParser;
import sacred.alliance.magic.util.ByteUtil;

public class DefaultMinaV2Security
		implements MinaSecurity<IoBuffer, IoBuffer, byte[], byte[], Boolean, Integer> {
	private static final String SEQ_RING_KEY = "seq_ring_key";
	private static final String RANDOM_KEY = "r_d_k";

	/**
	 * 消息序列号回旋数组空间大小<br>
	 * 回旋数组的前{@code SEQ_RING_ARR_SIZE - 2}个字节按位记录已收到的序列号<br>
	 * 回旋数组第{@code SEQ_RING_ARR_SIZE - 2}个字节记录当前接收的轮次<br>
	 * 回旋数组第{@code SEQ_RING_ARR_SIZE - 1}个字节表达了目前序列号落在象限中的哪个象限，有0，1，2，3四个象限<br>
	 */
	private static final int SEQ_RING_ARR_SIZE = 34;
	/**
	 * 当前接收轮次在回旋数组的位置
	 */
	private static final int CURRENT_RING_INDEX = SEQ_RING_ARR_SIZE - 2;
	/**
	 * 目前序列号落在象限中的哪个象限
	 */
	private static final int CURRENT_QUADRANT_INDEX = SEQ_RING_ARR_SIZE - 1;

	private static final byte DEFAULT_RANDOM_KEY = 0;
	private static final int SHORT_SIZE = 2;
	private static final int SEQ_LOOP_SIZE = 256;
	private static final int QUADRANT_SIZE = 64;

	private final int TATAL_QUADRANT = SEQ_LOOP_SIZE / QUADRANT_SIZE;

	private final String SEND_SEQ_GEN_KEY = DefaultMinaV2Security.class.getName() + ".seqKey";

	/**
	 * Creates the session's send counter lazily and checks again under the session lock, so
	 * concurrent first sends share one counter; it starts at -1 so the first sequence is 0.
	 */
	private AtomicInteger getSendSeqGen(IoSession session) {
		AtomicInteger value = (AtomicInteger) session.getAttribute(SEND_SEQ_GEN_KEY);
		if (null != value) {
			return value;
		}
		synchronized (session) {
			value = (AtomicInteger) session.getAttribute(SEND_SEQ_GEN_KEY);
			if (null != value) {
				return value;
			}
			value = new AtomicInteger(-1);
			session.setAttribute(SEND_SEQ_GEN_KEY, value);
			return value;
		}
	}

	@Override
	public void setRandomKey(IoSession io, byte randomKey) {
		io.setAttribute(RANDOM_KEY, randomKey);
	}

	private int getCurrentRecvRing(byte[] seqRing) {
		return seqRing[CURRENT_RING_INDEX] & 0xff;
	}

	private int getCurrentQuadrant(byte[] seqRing) {
		return seqRing[CURRENT_QUADRANT_INDEX];
	}

	private void incrCurrentRecvRing(byte[] seqRing) {
		int currentRecvRing = getCurrentRecvRing(seqRing);
		currentRecvRing++;
		currentRecvRing %= SEQ_LOOP_SIZE;
		seqRing[CURRENT_RING_INDEX] = (byte) currentRecvRing;
	}

	private void incrCurrentQuadrant(byte[] seqRing) {
		int currentQuadrant = getCurrentQuadrant(seqRing);
		currentQuadrant++;
		currentQuadrant %= TATAL_QUADRANT;
		seqRing[CURRENT_QUADRANT_INDEX] = (byte) currentQuadrant;
	}

	private MessageParser<IoBuffer, IoBuffer> messageParser;

	public void setMessageParser(MessageParser<IoBuffer, IoBuffer> messageParser) {
		this.messageParser = messageParser;
	}

	private int minSecretCommandId = 1;
	private int maxSecretCommandId = 4998;

	public void setMinSecretCommandId(int minSecretCommandId) {
		this.minSecretCommandId = minSecretCommandId;
	}

	public void setMaxSecretCommandId(int maxSecretCommandId) {
		this.maxSecretCommandId = maxSecretCommandId;
	}

	/**
	 * Same double-checked creation as the send counter; a fresh all-zero array means quadrant 0,
	 * ring 0 and no sequence seen yet.
	 */
	private byte[] getSeqRing(IoSession io) {
		Object o = io.getAttribute(SEQ_RING_KEY);
		if (null == o) {
			synchronized (io) {
				o = io.getAttribute(SEQ_RING_KEY);
				if (null != o) {
					return (byte[]) o;
				}
				byte[] ring = new byte[SEQ_RING_ARR_SIZE];
				io.setAttribute(SEQ_RING_KEY, ring);
				return ring;
			}
		} else {
			return (byte[]) o;
		}
	}

	@Override
	public IoBuffer encrypt(IoBuffer inData, IoSession io, Integer info) {
		// info is compared with the inclusive secret command range (1 to 4998 by default); data
		// outside it, or on a session with key 0, is returned untouched.
		if (!isSecretCommand(info)) {
			return inData;
		}
		byte randomKey = getRandomKey(io);
		if (!isSecretRandomKey(randomKey)) {
			return inData;
		}
		int packLen = messageParser.getPackLengthPlace(inData);
		// Layout: length header, two-byte command id, then the sequence byte. Scrambling starts
		// right after the sequence byte, so the id and sequence stay readable.
		byte seq = inData.get(packLen + SHORT_SIZE);
		// the ring of the latest send whose low byte is seq, as sendMessage counted it (0 before any)
		int sendSeq = Math.max(getSendSeqGen(io).get(), seq & 0xff);
		// With the counter at 300 and seq 44, (300 - 44) & 0xff is 0, so 300 >> 8 gives ring 1.
		// For an older seq of 250 (the byte -6), the masked difference is 50, and 300 - 50 = 250
		// gives ring 0.
		byte ringKey = (byte) (((sendSeq - ((sendSeq - seq) & 0xff)) >> 8) % SEQ_LOOP_SIZE);
		byte[] keyData = getKey(randomKey, seq, ringKey);
		int keyIndex = 0;
		// XOR is its own inverse, so running the same three-byte key over the same bytes restores
		// them.
		for (int index = packLen + SHORT_SIZE + 1; index < inData.remaining(); index++) {
			inData.put(index, (byte) (inData.get(index) ^ keyData[keyIndex]));
			keyIndex++;
			if (keyIndex == keyData.length) {
				keyIndex = 0;
			}
		}
		keyData = null;
		return inData;
	}

	private int getCommandId(byte[] inData) {
		return ByteUtil.bytesToShort(inData);
	}

	private int getCommandId(IoBuffer inData, int index) {
		return inData.getShort(index);
	}

	private int getCommandPlace() {
		return SHORT_SIZE;
	}

	@Override
	public byte[] decrypt(byte[] inData, IoSession io, Boolean info) {
		byte randomKey = getRandomKey(io);
		if (!isSecretRandomKey(randomKey)) {
			return inData;
		}
		int commandId = getCommandId(inData);
		if (!isSecretCommand(commandId)) {
			return inData;
		}
		// Incoming data lacks the length header, so the command id sits at index 0 and the
		// sequence byte at index 2.
		int commandPlace = this.getCommandPlace();
		byte seq = inData[commandPlace];
		byte[] keyData = getKey(randomKey, seq, getRecvRingKey(seq, io));
		int keyIndex = 0;
		for (int i = commandPlace + 1; i < inData.length; i++) {
			inData[i] = (byte) (inData[i] ^ keyData[keyIndex]);
			keyIndex++;
			if (keyIndex == keyData.length) {
				keyIndex = 0;
			}
		}
		keyData = null;
		return inData;
	}

	/**
	 * Chooses the ring relative to the receive window. While in quadrant 0, a sequence from
	 * quadrant 3 is a late arrival from the previous lap, so ring - 1 is used (ring 0 gives -1,
	 * the byte 255). While in quadrant 3, a sequence from quadrant 0 already belongs to the next
	 * lap, so ring + 1 is used.
	 */
	private byte getRecvRingKey(byte seq, IoSession io) {
		byte[] seqRing = getSeqRing(io);
		int quadrant = getQuadrant(seq & 0xff);
		synchronized (seqRing) {
			int currentRecvRing = getCurrentRecvRing(seqRing);
			int currentQuadrant = getCurrentQuadrant(seqRing);
			if (isFirstQuadrant(currentQuadrant) && isPreQuardrant(currentQuadrant, quadrant)) {
				return (byte) ((currentRecvRing - 1) % SEQ_LOOP_SIZE);
			}
			if (isLastQuadrant(currentQuadrant) && isNextQuadrant(currentQuadrant, quadrant)) {
				return (byte) ((currentRecvRing + 1) % SEQ_LOOP_SIZE);
			}
			return (byte) (currentRecvRing % SEQ_LOOP_SIZE);
		}
	}

	private boolean isFirstQuadrant(int quadrant) {
		return quadrant % TATAL_QUADRANT == 0;
	}

	private boolean isLastQuadrant(int quadrant) {
		return quadrant % TATAL_QUADRANT == TATAL_QUADRANT - 1;
	}

	private byte[] getKey(byte randomKey, byte seqKey, byte ringKey) {
		return new byte[] { randomKey, seqKey, ringKey };
	}

	private byte getRandomKey(IoSession io) {
		if (null == io) {
			return DEFAULT_RANDOM_KEY;
		}
		Object o = io.getAttribute(RANDOM_KEY);
		if (null == o) {
			return DEFAULT_RANDOM_KEY;
		} else {
			// setRandomKey stores a Byte, and parsing its string form returns the same value.
			return Byte.parseByte(o.toString());
		}
	}

	/**
	 * Zero is the unset value, so a session with key 0 is never scrambled or sequence-checked.
	 */
	private boolean isSecretRandomKey(byte randomKey) {
		return randomKey != DEFAULT_RANDOM_KEY;
	}

	private boolean isSecretCommand(int commandId) {
		return (commandId >= minSecretCommandId) && (commandId <= maxSecretCommandId);
	}

	private boolean isSecretSession(IoSession session) {
		byte randomKey = getRandomKey(session);
		return isSecretRandomKey(randomKey);
	}

	/**
	 * true accepts the message; false rejects a sequence outside the window or one already seen.
	 */
	@Override
	public Boolean recvMessage(Message message, IoSession io) {
		if (!(message instanceof SeqableMessage)) {
			return true;
		}
		if (!isSecretSession(io)) {
			return true;
		}
		SeqableMessage seqMessage = (SeqableMessage) message;
		int seq = seqMessage.getSeq();
		// Negative byte values are folded back into 0 to 255, e.g. -6 becomes 250, in quadrant 3.
		if (seq < 0) {
			seq = seq & 0xff;
		}
		byte[] seqRing = getSeqRing(io);
		int quadrant = getQuadrant(seq);
		synchronized (seqRing) {
			int currentQuadrant = getCurrentQuadrant(seqRing);

			// Entering the next quadrant slides the window. The quadrant opposite the new one is
			// wiped (reaching quadrant 1 clears quadrant 3, bytes 24 to 31), so its bits are free
			// by the time it becomes next. Wrapping to quadrant 0 starts a new lap.
			if (isNextQuadrant(currentQuadrant, quadrant)) {
				incrCurrentQuadrant(seqRing);
				currentQuadrant = getCurrentQuadrant(seqRing);
				clearNotConnectQuadrant(currentQuadrant, seqRing);
				if (0 == currentQuadrant) {
					incrCurrentRecvRing(seqRing);
				}
			} else {
				// The window is the previous, current and next quadrant; a sequence in the
				// opposite quadrant is rejected.
				if (isPreQuardrant(currentQuadrant, quadrant) || isCurrentQuadrant(currentQuadrant, quadrant)) {
					// do nothing
				} else {
					return false;
				}
			}

			// One bit per sequence across bytes 0 to 31: seq 77 is bit 5 of byte 9, and a bit
			// already set means a replay.
			int index1 = seq >> 3;
			int index2 = seq % 8;
			byte flag = seqRing[index1];
			if ((flag & (byte) (1 << index2)) != 0) {
				return false;
			}

			seqRing[index1] = (byte) (flag | (byte) (1 << index2));
		}
		return true;
	}

	private void clearNotConnectQuadrant(int currentQuadrant, byte[] seqRing) {
		int cleanQuadrant = (currentQuadrant + 2) % TATAL_QUADRANT;
		int start = QUADRANT_SIZE / 8 * cleanQuadrant;
		int end = start + QUADRANT_SIZE / 8;
		for (int i = start; i < end; i++) {
			seqRing[i] = 0;
		}
	}

	private boolean isCurrentQuadrant(int currentQuadrant, int quadrant) {
		return (currentQuadrant == quadrant);
	}

	private boolean isNextQuadrant(int currentQuadrant, int quadrant) {
		return (quadrant == (currentQuadrant + 1) % TATAL_QUADRANT);
	}

	private boolean isPreQuardrant(int currentQuadrant, int quadrant) {
		return (quadrant == (currentQuadrant + 1 + TATAL_QUADRANT - 2) % TATAL_QUADRANT);
	}

	private int getQuadrant(int seq) {
		return (seq >> 6);
	};

	@Override
	public Integer sendMessage(Message message, IoSession io) {
		// Returns the unbounded counter value, or 0 when no sequence is assigned; only counter %
		// 256, cast to a byte, goes into the message.
		if (null == message) {
			return 0;
		}
		if (!this.isSecretSession(io)) {
			return 0;
		}
		if (!(message instanceof SeqableMessage)) {
			return 0;
		}
		SeqableMessage seqMessage = (SeqableMessage) message;
		int currentSeq = getSendSeqGen(io).incrementAndGet();
		byte seq = (byte) (currentSeq % SEQ_LOOP_SIZE);
		seqMessage.setSeq(seq);
		return currentSeq;
	}
}
