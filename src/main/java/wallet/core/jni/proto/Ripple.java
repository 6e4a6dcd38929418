/*
 * Defines two protocol-buffer message types: SigningInput, with twelve numeric, string and byte
 * fields, and SigningOutput, with one byte field. Each type has a message class without setters, a
 * mutable Builder, and an OrBuilder interface that both implement. Wire bytes enter through a
 * static PARSER whose private constructor decodes them tag by tag; a Builder's buildPartial
 * instead copies its own fields into a new message. writeTo emits every non-default field in
 * field-number order and then any unknown fields, and getSerializedSize computes the matching
 * length. Descriptor lookups read static fields of the outer class, which its static initializer
 * fills on first use.
 */
package wallet.core.jni.proto;

/**
 * Never instantiated because its only constructor is private. Everything useful hangs off the
 * nested message types and the static descriptor fields assigned in the static block at the end of
 * the class.
 */
public final class Ripple {
  private Ripple() {}
  /**
   * The w_2 overload casts the registry to y_2 and forwards to the overload below. That overload
   * has an empty body, so neither call adds anything to the registry passed in.
   */
  public static void registerAllExtensions(
      com.google.protobuf.w_2 registry) {
    registerAllExtensions(
        (com.google.protobuf.y_2) registry);
  }

  public static void registerAllExtensions(
      com.google.protobuf.y_2 registry) {
  }

  /**
   * Protobuf type {@code TW.Ripple.Proto.SigningInput}
   */
  public static final class SigningInput extends
      com.google.protobuf.k0_2 implements
      SigningInputOrBuilder {
  /**
   * Instances come into being only through Builder.buildPartial, the no-arg constructor used for
   * DEFAULT_INSTANCE and newInstance, or the parsing constructor called by PARSER; all three
   * constructors are private.
   */
  private static final long serialVersionUID = 0L;
    // Use SigningInput.newBuilder() to construct.
    private SigningInput(com.google.protobuf.k0_2.b_2<?> builder) {
      // Used by Builder.buildPartial. This constructor does not chain to the no-arg one, so the
      // object fields start as null until buildPartial assigns every one of them right after this
      // call.
      super(builder);
    }
    /**
     * Sets every reference-typed field to its default so that no getter returns null. The numeric
     * fields keep Java's implicit 0. DEFAULT_INSTANCE, newInstance and the parsing constructor all
     * start from this state.
     */
    private SigningInput() {
      account_ = "";
      destination_ = "";
      privateKey_ = com.google.protobuf.m_2.n;
      memoType_ = com.google.protobuf.m_2.n;
      memoData_ = com.google.protobuf.m_2.n;
      memoFormant_ = "";
    }

    /**
     * Returns a fresh message in the same default state as DEFAULT_INSTANCE; the g_2 argument is
     * not read.
     */
    @java.lang.Override
    @SuppressWarnings({"unused"})
    protected java.lang.Object newInstance(
        com.google.protobuf.k0_2.g_2 unused) {
      return new SigningInput();
    }

    /**
     * For a parsed message this holds every tag the switch in the parsing constructor did not
     * match, and writeTo writes it back out after the known fields.
     */
    @java.lang.Override
    public final com.google.protobuf.m2_2
    getUnknownFields() {
      return this.unknownFields;
    }
    private SigningInput(
        com.google.protobuf.n_2 input,
        com.google.protobuf.y_2 extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Starting from the defaults means a field absent from the input keeps its default value;
      // the loop below only overwrites fields whose tag actually appears.
      this();
      // A null registry is rejected with NullPointerException before any input is consumed, so
      // nothing is read from input in that case.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      // Tags that match no case are collected in this builder. It is frozen into unknownFields in
      // the finally block, so equals, hashCode and writeTo all see those fields.
      com.google.protobuf.m2_2.b_2 unknownFields =
          com.google.protobuf.m2_2.g();
      try {
        boolean done = false;
        // Loops until input.J() yields 0 or parseUnknownField returns false. A tag that occurs
        // twice simply overwrites the earlier value, so the last occurrence of each field wins.
        while (!done) {
          int tag = input.J();
          // Case labels are wire tags, field number times eight plus wire type: 8 = 1×8+0 for
          // amount, 42 = 5×8+2 for account, 74 = 9×8+2 for privateKey, 98 = 12×8+2 for
          // memoFormant. Although default is listed first, Java still matches every explicit label
          // before falling to it.
          switch (tag) {
            case 0:
              done = true;
              break;
            // Any tag not listed goes here, including a known field number that arrives with a
            // different wire type. For example, 10 = 1×8+2 would carry field 1 but is not the
            // amount case, so it lands in unknownFields.
            default: {
              if (!parseUnknownField(
                  input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            case 8: {

              amount_ = input.y();
              break;
            }
            case 16: {

              fee_ = input.y();
              break;
            }
            case 24: {

              sequence_ = input.x();
              break;
            }
            case 32: {

              lastLedgerSequence_ = input.x();
              break;
            }
            // String fields store the String that input.I() returns. The getters can later swap it
            // for its m_2 form, which is why the field type is Object.
            case 42: {
              java.lang.String s = input.I();

              account_ = s;
              break;
            }
            case 50: {
              java.lang.String s = input.I();

              destination_ = s;
              break;
            }
            case 56: {

              destinationTag_ = input.y();
              break;
            }
            case 64: {

              flags_ = input.y();
              break;
            }
            case 74: {

              // Byte fields 9 to 11 store the m_2 value from input.q() directly; no copy is made
              // in this constructor.
              privateKey_ = input.q();
              break;
            }
            case 82: {

              memoType_ = input.q();
              break;
            }
            case 90: {

              memoData_ = input.q();
              break;
            }
            case 98: {
              java.lang.String s = input.I();

              memoFormant_ = s;
              break;
            }
          }
        }
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // Rethrows through e.j(this), handing over the partly filled instance.
        // Builder.mergeFrom_12 casts e.a() back to SigningInput and merges it when it is non-null.
        throw e.j(this);
      } catch (java.io.IOException e) {
        // Any other IOException is wrapped in InvalidProtocolBufferException, so callers of this
        // constructor only ever see that one checked exception type.
        throw new com.google.protobuf.InvalidProtocolBufferException(
            e).j(this);
      } finally {
        // Runs on success and on failure alike, so even an instance abandoned mid-parse has its
        // unknown fields built before the exception leaves.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    /**
     * Reads a static field of the outer class, which triggers Ripple's static initializer on first
     * use. The value is the element at index 0 of the file descriptor's message list.
     */
    public static final com.google.protobuf.Descriptors.b_2
        getDescriptor() {
      return Ripple.internal_static_TW_Ripple_Proto_SigningInput_descriptor;
    }

    /**
     * Calls e on the shared accessor table to bind it to this class and Builder; Builder's own
     * override makes the same call with the same arguments.
     */
    @java.lang.Override
    protected com.google.protobuf.k0_2.f_2
        internalGetFieldAccessorTable() {
      return Ripple.internal_static_TW_Ripple_Proto_SigningInput_fieldAccessorTable
          .e(
              SigningInput.class, Builder.class);
    }

    /**
     * The field-number constants agree with the case tags in the parsing constructor and the
     * numbers passed in writeTo and getSerializedSize, and hashCode mixes them in before each
     * value.
     */
    public static final int AMOUNT_FIELD_NUMBER = 1;
    /**
     * 0 is the default. writeTo and getSerializedSize omit the field when it is 0, so a zero
     * amount and an amount never set produce identical bytes.
     */
    private long amount_;
    /**
     * @return The amount.
     */
    @java.lang.Override
    public long getAmount() {
      return amount_;
    }

    public static final int FEE_FIELD_NUMBER = 2;
    private long fee_;
    /**
     * @return The fee.
     */
    @java.lang.Override
    public long getFee() {
      return fee_;
    }

    public static final int SEQUENCE_FIELD_NUMBER = 3;
    /**
     * sequence and lastLedgerSequence are int rather than long, so writeTo calls G0 and
     * getSerializedSize calls x for them instead of I0 and z.
     */
    private int sequence_;
    /**
     * @return The sequence.
     */
    @java.lang.Override
    public int getSequence() {
      return sequence_;
    }

    public static final int LAST_LEDGER_SEQUENCE_FIELD_NUMBER = 4;
    private int lastLedgerSequence_;
    /**
     * @return The lastLedgerSequence.
     */
    @java.lang.Override
    public int getLastLedgerSequence() {
      return lastLedgerSequence_;
    }

    public static final int ACCOUNT_FIELD_NUMBER = 5;
    /**
     * Holds either a String or an m_2. getAccount and getAccountBytes each replace it with the
     * form they return, and volatile makes the replaced reference visible to other threads.
     */
    @SuppressWarnings("serial")
    private volatile java.lang.Object account_;
    /**
     * @return The account.
     */
    @java.lang.Override
    public java.lang.String getAccount() {
      // The field is read once into ref, so the type check and the cast act on the same object
      // even if another thread swaps the field between them.
      java.lang.Object ref = account_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.m_2 bs = 
            (com.google.protobuf.m_2) ref;
        // Decodes through bs.P() and caches the String, so later calls take the first branch and
        // return that same String object.
        java.lang.String s = bs.P();
        account_ = s;
        return s;
      }
    }
    /**
     * @return The bytes for account.
     */
    @java.lang.Override
    public com.google.protobuf.m_2
        getAccountBytes() {
      java.lang.Object ref = account_;
      if (ref instanceof java.lang.String) {
        // Converts the String through m_2.s and caches the result. writeTo and getSerializedSize
        // call this method, so serializing leaves account_ in byte form until getAccount is called
        // again.
        com.google.protobuf.m_2 b = 
            com.google.protobuf.m_2.s(
                (java.lang.String) ref);
        account_ = b;
        return b;
      } else {
        return (com.google.protobuf.m_2) ref;
      }
    }

    public static final int DESTINATION_FIELD_NUMBER = 6;
    @SuppressWarnings("serial")
    private volatile java.lang.Object destination_;
    /**
     * @return The destination.
     */
    @java.lang.Override
    public java.lang.String getDestination() {
      // Same caching scheme as getAccount, applied to destination_, field 6.
      java.lang.Object ref = destination_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.m_2 bs = 
            (com.google.protobuf.m_2) ref;
        java.lang.String s = bs.P();
        destination_ = s;
        return s;
      }
    }
    /**
     * @return The bytes for destination.
     */
    @java.lang.Override
    public com.google.protobuf.m_2
        getDestinationBytes() {
      // Mirror of getAccountBytes for destination_; writeTo and getSerializedSize also call it,
      // with the same conversion side effect.
      java.lang.Object ref = destination_;
      if (ref instanceof java.lang.String) {
        com.google.protobuf.m_2 b = 
            com.google.protobuf.m_2.s(
                (java.lang.String) ref);
        destination_ = b;
        return b;
      } else {
        return (com.google.protobuf.m_2) ref;
      }
    }

    public static final int DESTINATION_TAG_FIELD_NUMBER = 7;
    /**
     * destinationTag and flags are long fields 7 and 8. They are handled exactly like amount and
     * fee: written only when non-zero and compared with != in equals.
     */
    private long destinationTag_;
    /**
     * @return The destinationTag.
     */
    @java.lang.Override
    public long getDestinationTag() {
      return destinationTag_;
    }

    public static final int FLAGS_FIELD_NUMBER = 8;
    private long flags_;
    /**
     * @return The flags.
     */
    @java.lang.Override
    public long getFlags() {
      return flags_;
    }

    public static final int PRIVATE_KEY_FIELD_NUMBER = 9;
    /**
     * privateKey, memoType and memoData have no lazy conversion. The getter returns the stored m_2
     * reference as is, so the caller receives the same object the message holds.
     */
    private com.google.protobuf.m_2 privateKey_;
    /**
     * @return The privateKey.
     */
    @java.lang.Override
    public com.google.protobuf.m_2 getPrivateKey() {
      return privateKey_;
    }

    public static final int MEMO_TYPE_FIELD_NUMBER = 10;
    private com.google.protobuf.m_2 memoType_;
    /**
     * @return The memoType.
     */
    @java.lang.Override
    public com.google.protobuf.m_2 getMemoType() {
      return memoType_;
    }

    public static final int MEMO_DATA_FIELD_NUMBER = 11;
    private com.google.protobuf.m_2 memoData_;
    /**
     * @return The memoData.
     */
    @java.lang.Override
    public com.google.protobuf.m_2 getMemoData() {
      return memoData_;
    }

    public static final int MEMO_FORMANT_FIELD_NUMBER = 12;
    /**
     * Field 12 uses the same String-or-m_2 caching as account_ and destination_.
     */
    @SuppressWarnings("serial")
    private volatile java.lang.Object memoFormant_;
    /**
     * @return The memoFormant.
     */
    @java.lang.Override
    public java.lang.String getMemoFormant() {
      java.lang.Object ref = memoFormant_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.m_2 bs = 
            (com.google.protobuf.m_2) ref;
        java.lang.String s = bs.P();
        memoFormant_ = s;
        return s;
      }
    }
    /**
     * @return The bytes for memoFormant.
     */
    @java.lang.Override
    public com.google.protobuf.m_2
        getMemoFormantBytes() {
      java.lang.Object ref = memoFormant_;
      if (ref instanceof java.lang.String) {
        com.google.protobuf.m_2 b = 
            com.google.protobuf.m_2.s(
                (java.lang.String) ref);
        memoFormant_ = b;
        return b;
      } else {
        return (com.google.protobuf.m_2) ref;
      }
    }

    /**
     * Cache for isInitialized: -1 means not yet checked, 1 means true and 0 means false. Nothing
     * in this class ever stores 0, so the method always returns true.
     */
    private byte memoizedIsInitialized = -1;
    @java.lang.Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes fields in ascending number from 1 to 12, each only when it differs from its default,
     * and then the unknown fields. The conditions must stay identical to those in
     * getSerializedSize, or the cached size will not match the bytes written.
     */
    @java.lang.Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      if (amount_ != 0L) {
        output.I0(1, amount_);
      }
      if (fee_ != 0L) {
        output.I0(2, fee_);
      }
      if (sequence_ != 0) {
        output.G0(3, sequence_);
      }
      if (lastLedgerSequence_ != 0) {
        output.G0(4, lastLedgerSequence_);
      }
      // Tests emptiness through getAccountBytes rather than account_, so the test works whichever
      // form is stored; the call may convert and cache the field.
      if (!getAccountBytes().isEmpty()) {
        com.google.protobuf.k0_2.writeString(output, 5, account_);
      }
      if (!getDestinationBytes().isEmpty()) {
        com.google.protobuf.k0_2.writeString(output, 6, destination_);
      }
      if (destinationTag_ != 0L) {
        output.I0(7, destinationTag_);
      }
      if (flags_ != 0L) {
        output.I0(8, flags_);
      }
      // Byte fields are always m_2, so they are tested with isEmpty directly without any
      // conversion.
      if (!privateKey_.isEmpty()) {
        output.q0(9, privateKey_);
      }
      if (!memoType_.isEmpty()) {
        output.q0(10, memoType_);
      }
      if (!memoData_.isEmpty()) {
        output.q0(11, memoData_);
      }
      if (!getMemoFormantBytes().isEmpty()) {
        com.google.protobuf.k0_2.writeString(output, 12, memoFormant_);
      }
      // Unknown fields always go last, after all known fields, wherever they appeared in the input
      // they were parsed from.
      unknownFields.writeTo(output);
    }

    /**
     * Memoizes the result in memoizedSize, with -1 meaning not yet computed. Once cached the size
     * is never recomputed, which relies on the message's field values not changing after
     * construction.
     */
    @java.lang.Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      // Each term is added only under the same condition writeTo uses. For a message with only
      // amount set to 5, just the z(1, amount_) term and the unknown-field size contribute; every
      // other branch is skipped.
      size = 0;
      if (amount_ != 0L) {
        size += com.google.protobuf.CodedOutputStream
          .z(1, amount_);
      }
      if (fee_ != 0L) {
        size += com.google.protobuf.CodedOutputStream
          .z(2, fee_);
      }
      if (sequence_ != 0) {
        size += com.google.protobuf.CodedOutputStream
          .x(3, sequence_);
      }
      if (lastLedgerSequence_ != 0) {
        size += com.google.protobuf.CodedOutputStream
          .x(4, lastLedgerSequence_);
      }
      if (!getAccountBytes().isEmpty()) {
        size += com.google.protobuf.k0_2.computeStringSize(5, account_);
      }
      if (!getDestinationBytes().isEmpty()) {
        size += com.google.protobuf.k0_2.computeStringSize(6, destination_);
      }
      if (destinationTag_ != 0L) {
        size += com.google.protobuf.CodedOutputStream
          .z(7, destinationTag_);
      }
      if (flags_ != 0L) {
        size += com.google.protobuf.CodedOutputStream
          .z(8, flags_);
      }
      if (!privateKey_.isEmpty()) {
        size += com.google.protobuf.CodedOutputStream
          .h(9, privateKey_);
      }
      if (!memoType_.isEmpty()) {
        size += com.google.protobuf.CodedOutputStream
          .h(10, memoType_);
      }
      if (!memoData_.isEmpty()) {
        size += com.google.protobuf.CodedOutputStream
          .h(11, memoData_);
      }
      if (!getMemoFormantBytes().isEmpty()) {
        size += com.google.protobuf.k0_2.computeStringSize(12, memoFormant_);
      }
      // Unknown fields are counted on every computation. They are fixed when parsing or building
      // finishes, so caching their share is consistent with writeTo.
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    /**
     * Compares all twelve fields by value, numbers with != and strings and bytes with equals, and
     * then the unknown fields. An object of any other type is handed to super.equals.
     */
    @java.lang.Override
    public boolean equals(final java.lang.Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof SigningInput)) {
        return super.equals(obj);
      }
      SigningInput other = (SigningInput) obj;

      if (getAmount()
          != other.getAmount()) return false;
      if (getFee()
          != other.getFee()) return false;
      if (getSequence()
          != other.getSequence()) return false;
      if (getLastLedgerSequence()
          != other.getLastLedgerSequence()) return false;
      // Compares through getAccount, so a String-form field and an m_2-form field holding the same
      // text compare equal; the call may convert either side's stored form.
      if (!getAccount()
          .equals(other.getAccount())) return false;
      if (!getDestination()
          .equals(other.getDestination())) return false;
      if (getDestinationTag()
          != other.getDestinationTag()) return false;
      if (getFlags()
          != other.getFlags()) return false;
      if (!getPrivateKey()
          .equals(other.getPrivateKey())) return false;
      if (!getMemoType()
          .equals(other.getMemoType())) return false;
      if (!getMemoData()
          .equals(other.getMemoData())) return false;
      if (!getMemoFormant()
          .equals(other.getMemoFormant())) return false;
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    /**
     * Cached in memoizedHashCode, with 0 meaning not computed, so a hash that happens to come out
     * as 0 is recomputed on each call. The int arithmetic wraps silently on overflow.
     */
    @java.lang.Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // With descriptor hash d, the first steps give 19×41+d = 779+d, then 37×(779+d)+1 =
      // 28824+37d for amount's field number, then 53 times that plus the hashed amount. Each later
      // field adds its number and then its value in the same way, in field-number order.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + AMOUNT_FIELD_NUMBER;
      // Long fields go through m0_2.h before being mixed in, while the int fields sequence and
      // lastLedgerSequence are added directly.
      hash = (53 * hash) + com.google.protobuf.m0_2.h(
          getAmount());
      hash = (37 * hash) + FEE_FIELD_NUMBER;
      hash = (53 * hash) + com.google.protobuf.m0_2.h(
          getFee());
      hash = (37 * hash) + SEQUENCE_FIELD_NUMBER;
      hash = (53 * hash) + getSequence();
      hash = (37 * hash) + LAST_LEDGER_SEQUENCE_FIELD_NUMBER;
      hash = (53 * hash) + getLastLedgerSequence();
      hash = (37 * hash) + ACCOUNT_FIELD_NUMBER;
      hash = (53 * hash) + getAccount().hashCode();
      hash = (37 * hash) + DESTINATION_FIELD_NUMBER;
      hash = (53 * hash) + getDestination().hashCode();
      hash = (37 * hash) + DESTINATION_TAG_FIELD_NUMBER;
      hash = (53 * hash) + com.google.protobuf.m0_2.h(
          getDestinationTag());
      hash = (37 * hash) + FLAGS_FIELD_NUMBER;
      hash = (53 * hash) + com.google.protobuf.m0_2.h(
          getFlags());
      hash = (37 * hash) + PRIVATE_KEY_FIELD_NUMBER;
      hash = (53 * hash) + getPrivateKey().hashCode();
      hash = (37 * hash) + MEMO_TYPE_FIELD_NUMBER;
      hash = (53 * hash) + getMemoType().hashCode();
      hash = (37 * hash) + MEMO_DATA_FIELD_NUMBER;
      hash = (53 * hash) + getMemoData().hashCode();
      hash = (37 * hash) + MEMO_FORMANT_FIELD_NUMBER;
      hash = (53 * hash) + getMemoFormant().hashCode();
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * All parse methods delegate to PARSER. The ByteBuffer, m_2 and byte[] overloads declare only
     * InvalidProtocolBufferException, while the stream and n_2 overloads go through
     * parseWithIOException and declare IOException.
     */
    public static SigningInput parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SigningInput parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.y_2 extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SigningInput parseFrom(
        com.google.protobuf.m_2 data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SigningInput parseFrom(
        com.google.protobuf.m_2 data,
        com.google.protobuf.y_2 extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SigningInput parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SigningInput parseFrom(
        byte[] data,
        com.google.protobuf.y_2 extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SigningInput parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.k0_2
          .parseWithIOException(PARSER, input);
    }
    public static SigningInput parseFrom(
        java.io.InputStream input,
        com.google.protobuf.y_2 extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.k0_2
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * The delimited variants pass the stream to parseDelimitedWithIOException instead of
     * parseWithIOException; otherwise they mirror the stream overloads of parseFrom.
     */
    public static SigningInput parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.k0_2
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static SigningInput parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.y_2 extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.k0_2
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static SigningInput parseFrom(
        com.google.protobuf.n_2 input)
        throws java.io.IOException {
      return com.google.protobuf.k0_2
          .parseWithIOException(PARSER, input);
    }
    public static SigningInput parseFrom(
        com.google.protobuf.n_2 input,
        com.google.protobuf.y_2 extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.k0_2
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * newBuilderForType and newBuilder both start from DEFAULT_INSTANCE.toBuilder(), which for the
     * default instance is simply new Builder().
     */
    @java.lang.Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    /**
     * Copies the prototype into a fresh builder through mergeFrom. Fields the prototype leaves at
     * their defaults stay at the builder's own starting values, which are the same defaults.
     */
    public static Builder newBuilder(SigningInput prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    /**
     * Skips mergeFrom for DEFAULT_INSTANCE, since a fresh Builder already holds the same defaults.
     * Any other message is merged into the new Builder field by field.
     */
    @java.lang.Override
    public Builder toBuilder() {
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * Returns a builder tied to the given parent, which goes to the superclass; the builder starts
     * empty and does not copy this message's fields.
     */
    @java.lang.Override
    protected Builder newBuilderForType(
        com.google.protobuf.k0_2.c_2 parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code TW.Ripple.Proto.SigningInput}
     */
    public static final class Builder extends
        com.google.protobuf.k0_2.b_2<
          Builder> implements
        SigningInputOrBuilder {
      /**
       * Builder keeps its own copy of each of the twelve fields, starting at the message defaults,
       * and copies them into a new SigningInput in buildPartial. This getDescriptor returns the
       * same descriptor object as the message's.
       */
      public static final com.google.protobuf.Descriptors.b_2
          getDescriptor() {
        return Ripple.internal_static_TW_Ripple_Proto_SigningInput_descriptor;
      }

      @java.lang.Override
      protected com.google.protobuf.k0_2.f_2
          internalGetFieldAccessorTable() {
        return Ripple.internal_static_TW_Ripple_Proto_SigningInput_fieldAccessorTable
            .e(
                SigningInput.class, Builder.class);
      }

      // Construct using Ripple.SigningInput.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      /**
       * Parent-taking constructor used by SigningInput.newBuilderForType(c_2); the parent is
       * passed to the superclass constructor.
       */
      private Builder(
          com.google.protobuf.k0_2.c_2 parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (com.google.protobuf.k0_2.alwaysUseFieldBuilders) {
        }
      }
      /**
       * Calls super.clear_3 first, then resets every field to the values the message's no-arg
       * constructor uses. clear and clear_2 forward here, so all three reset the builder the same
       * way.
       */
      @java.lang.Override
      public Builder clear_3() {
        super.clear_3();
        amount_ = 0L;
        fee_ = 0L;
        sequence_ = 0;
        lastLedgerSequence_ = 0;
        account_ = "";
        destination_ = "";
        destinationTag_ = 0L;
        flags_ = 0L;
        privateKey_ = com.google.protobuf.m_2.n;
        memoType_ = com.google.protobuf.m_2.n;
        memoData_ = com.google.protobuf.m_2.n;
        memoFormant_ = "";
        return this;
      }

      @java.lang.Override
      public com.google.protobuf.d1_2.a_2 clear() {
        return clear_3();
      }

      @java.lang.Override
      public com.google.protobuf.g1_2.a_2 clear_2() {
        return clear_3();
      }

      @java.lang.Override
      public com.google.protobuf.Descriptors.b_2
          getDescriptorForType() {
        return Ripple.internal_static_TW_Ripple_Proto_SigningInput_descriptor;
      }

      @java.lang.Override
      public SigningInput getDefaultInstanceForType() {
        return SigningInput.getDefaultInstance();
      }

      @java.lang.Override
      public com.google.protobuf.g1_2 getDefaultInstanceForType_2() {
        return getDefaultInstanceForType();
      }

      /**
       * Checks isInitialized on the result. SigningInput.isInitialized always returns true, so
       * build never throws for this type and returns exactly what buildPartial produced.
       */
      @java.lang.Override
      public SigningInput build() {
        SigningInput result = buildPartial();
        if (!result.isInitialized()) {
          throw com.google.protobuf.a_2.a_3.newUninitializedMessageException(result);
        }
        return result;
      }

      @java.lang.Override
      public SigningInput buildPartial() {
        // Uses the builder-taking constructor, then assigns every field. String-or-m_2 fields pass
        // across in whatever form the builder holds, and m_2 values are shared by reference, not
        // copied here.
        SigningInput result = new SigningInput(this);
        result.amount_ = amount_;
        result.fee_ = fee_;
        result.sequence_ = sequence_;
        result.lastLedgerSequence_ = lastLedgerSequence_;
        result.account_ = account_;
        result.destination_ = destination_;
        result.destinationTag_ = destinationTag_;
        result.flags_ = flags_;
        result.privateKey_ = privateKey_;
        result.memoType_ = memoType_;
        result.memoData_ = memoData_;
        result.memoFormant_ = memoFormant_;
        // onBuilt runs only after every field has been copied, once per buildPartial call,
        // including each call made from build.
        onBuilt();
        return result;
      }

      /**
       * clone_4 does the work through super.clone_4; clone, clone_2 and clone_3 return its result
       * under the wider return types their signatures require.
       */
      @java.lang.Override
      public Builder clone_4() {
        return super.clone_4();
      }
      @java.lang.Override
      public com.google.protobuf.d1_2.a_2 clone() {
        return clone_4();
      }
      @java.lang.Override
      public com.google.protobuf.b_2.a_2 clone_2() {
        return clone_4();
      }
      @java.lang.Override
      public com.google.protobuf.g1_2.a_2 clone_3() {
        return clone_4();
      }
      /**
       * setField, clearField and the other reflective mutators below forward to the superclass and
       * only retype the result as Builder where the signature allows.
       */
      @java.lang.Override
      public Builder setField(
          com.google.protobuf.Descriptors.f_2 field,
          java.lang.Object value) {
        return super.setField(field, value);
      }
      @java.lang.Override
      public Builder clearField(
          com.google.protobuf.Descriptors.f_2 field) {
        return super.clearField(field);
      }
      @java.lang.Override
      public com.google.protobuf.d1_2.a_2 clearOneof(
          com.google.protobuf.Descriptors.j_2 oneof) {
        return clearOneof_2(oneof);
      }
      @java.lang.Override
      public Builder clearOneof_2(
          com.google.protobuf.Descriptors.j_2 oneof) {
        return super.clearOneof_2(oneof);
      }
      @java.lang.Override
      public com.google.protobuf.d1_2.a_2 setRepeatedField(
          com.google.protobuf.Descriptors.f_2 field,
          int index, java.lang.Object value) {
        return setRepeatedField_2(field, index, value);
      }
      @java.lang.Override
      public Builder setRepeatedField_2(
          com.google.protobuf.Descriptors.f_2 field,
          int index, java.lang.Object value) {
        return super.setRepeatedField_2(field, index, value);
      }
      @java.lang.Override
      public Builder addRepeatedField(
          com.google.protobuf.Descriptors.f_2 field,
          java.lang.Object value) {
        return super.addRepeatedField(field, value);
      }
      @java.lang.Override
      public final Builder setUnknownFields(
          com.google.protobuf.m2_2 unknownFields) {
        return super.setUnknownFields(unknownFields);
      }
      @java.lang.Override
      public com.google.protobuf.d1_2.a_2 mergeUnknownFields(
          com.google.protobuf.m2_2 unknownFields) {
        return mergeUnknownFields_2(unknownFields);
      }
      @java.lang.Override
      public final Builder mergeUnknownFields_2(
          com.google.protobuf.m2_2 unknownFields) {
        return super.mergeUnknownFields_2(unknownFields);
      }
      /**
       * Merges another SigningInput through the typed overload below; any other message type goes
       * to the superclass merge and this builder is returned.
       */
      @java.lang.Override
      public Builder mergeFrom(com.google.protobuf.d1_2 other) {
        if (other instanceof SigningInput) {
          return mergeFrom((SigningInput)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * The identity check against the default instance skips a merge that would change nothing.
       * Otherwise each field is copied only when the source differs from its default: merging
       * amount 0 onto a builder holding 5 leaves 5, while merging 7 replaces it with 7.
       */
      public Builder mergeFrom(SigningInput other) {
        if (other == SigningInput.getDefaultInstance()) return this;
        if (other.getAmount() != 0L) {
          setAmount(other.getAmount());
        }
        if (other.getFee() != 0L) {
          setFee(other.getFee());
        }
        if (other.getSequence() != 0) {
          setSequence(other.getSequence());
        }
        if (other.getLastLedgerSequence() != 0) {
          setLastLedgerSequence(other.getLastLedgerSequence());
        }
        // The test goes through getAccount, but the copy takes the raw account_ field, so the
        // builder gets the source's current form, String or m_2, without converting it.
        if (!other.getAccount().isEmpty()) {
          account_ = other.account_;
          onChanged();
        }
        if (!other.getDestination().isEmpty()) {
          destination_ = other.destination_;
          onChanged();
        }
        if (other.getDestinationTag() != 0L) {
          setDestinationTag(other.getDestinationTag());
        }
        if (other.getFlags() != 0L) {
          setFlags(other.getFlags());
        }
        // Byte fields are tested by reference against m_2.n rather than by content, so only a
        // field that still holds that very instance is skipped.
        if (other.getPrivateKey() != com.google.protobuf.m_2.n) {
          setPrivateKey(other.getPrivateKey());
        }
        if (other.getMemoType() != com.google.protobuf.m_2.n) {
          setMemoType(other.getMemoType());
        }
        if (other.getMemoData() != com.google.protobuf.m_2.n) {
          setMemoData(other.getMemoData());
        }
        if (!other.getMemoFormant().isEmpty()) {
          memoFormant_ = other.memoFormant_;
          onChanged();
        }
        // Unknown fields from the source are merged, and onChanged runs once more even if every
        // field above was skipped.
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      /**
       * Always true because SigningInput has no field whose absence makes a message invalid, as
       * the message's own isInitialized shows.
       */
      @java.lang.Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Both mergeFrom(n_2, y_2) and mergeFrom_8 forward to mergeFrom_12 with the same arguments,
       * so all stream merges share one code path.
       */
      @java.lang.Override
      public com.google.protobuf.d1_2.a_2 mergeFrom(
          com.google.protobuf.n_2 input,
          com.google.protobuf.y_2 extensionRegistry)
          throws java.io.IOException {
        return mergeFrom_12(input, extensionRegistry);
      }

      @java.lang.Override
      public com.google.protobuf.b_2.a_2 mergeFrom_8(
          com.google.protobuf.n_2 input,
          com.google.protobuf.y_2 extensionRegistry)
          throws java.io.IOException {
        return mergeFrom_12(input, extensionRegistry);
      }

      /**
       * Parses a whole SigningInput with PARSER and merges it in through mergeFrom. Parsed
       * non-default values overwrite the builder's fields, while parsed defaults leave existing
       * values alone.
       */
      @java.lang.Override
      public Builder mergeFrom_12(
          com.google.protobuf.n_2 input,
          com.google.protobuf.y_2 extensionRegistry)
          throws java.io.IOException {
        SigningInput parsedMessage = null;
        try {
          parsedMessage = (SigningInput) SigningInput.PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // keep whatever was read before the failure
          parsedMessage = (SigningInput) e.a();
          // The finally block merges the recovered partial message before e.m() propagates, so
          // fields read before the failure are already in the builder when the caller sees the
          // exception.
          throw e.m();
        } finally {
          // parsedMessage stays null when the failure carries no partial message, and then the
          // builder is left as it was.
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }

      /**
       * Builder fields mirror the message fields one to one. Each setter and clear method ends
       * with onChanged and returns this, so calls can be chained.
       */
      private long amount_ ;
      /**
       * @return The amount.
       */
      @java.lang.Override
      public long getAmount() {
        return amount_;
      }
      /**
       * @param value The amount to set.
       * @return This builder for chaining.
       */
      public Builder setAmount(long value) {

        // Any long is accepted, 0 included. A 0 is then omitted by writeTo and skipped when the
        // built message is merged elsewhere.
        amount_ = value;
        onChanged();
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearAmount() {
        // Writes 0L, the same value the default instance holds, so a cleared field is
        // indistinguishable from one never set.
        amount_ = 0L;
        onChanged();
        return this;
      }

      private long fee_ ;
      /**
       * @return The fee.
       */
      @java.lang.Override
      public long getFee() {
        return fee_;
      }
      /**
       * @param value The fee to set.
       * @return This builder for chaining.
       */
      public Builder setFee(long value) {

        fee_ = value;
        onChanged();
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearFee() {
        fee_ = 0L;
        onChanged();
        return this;
      }

      private int sequence_ ;
      /**
       * @return The sequence.
       */
      @java.lang.Override
      public int getSequence() {
        return sequence_;
      }
      /**
       * @param value The sequence to set.
       * @return This builder for chaining.
       */
      public Builder setSequence(int value) {

        // Any int is stored, negative values included; this setter makes no range check.
        sequence_ = value;
        onChanged();
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearSequence() {
        sequence_ = 0;
        onChanged();
        return this;
      }

      private int lastLedgerSequence_ ;
      /**
       * @return The lastLedgerSequence.
       */
      @java.lang.Override
      public int getLastLedgerSequence() {
        return lastLedgerSequence_;
      }
      /**
       * @param value The lastLedgerSequence to set.
       * @return This builder for chaining.
       */
      public Builder setLastLedgerSequence(int value) {

        lastLedgerSequence_ = value;
        onChanged();
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearLastLedgerSequence() {
        lastLedgerSequence_ = 0;
        onChanged();
        return this;
      }

      /**
       * Unlike the message's field, this one is not volatile. It starts as the empty String and
       * may switch between String and m_2 forms as the getters are called.
       */
      private java.lang.Object account_ = "";
      /**
       * @return The account.
       */
      public java.lang.String getAccount() {
        java.lang.Object ref = account_;
        if (!(ref instanceof java.lang.String)) {
          com.google.protobuf.m_2 bs =
              (com.google.protobuf.m_2) ref;
          // Decodes a stored m_2 through bs.P() and caches the String, as the message's getter
          // does.
          java.lang.String s = bs.P();
          account_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * @return The bytes for account.
       */
      public com.google.protobuf.m_2
          getAccountBytes() {
        java.lang.Object ref = account_;
        if (ref instanceof String) {
          com.google.protobuf.m_2 b = 
              com.google.protobuf.m_2.s(
                  (java.lang.String) ref);
          account_ = b;
          return b;
        } else {
          return (com.google.protobuf.m_2) ref;
        }
      }
      /**
       * @param value The account to set.
       * @return This builder for chaining.
       */
      public Builder setAccount(
          java.lang.String value) {
        // A null value throws NullPointerException before the field is touched, so the builder
        // keeps its previous value.
        if (value == null) { throw new NullPointerException(); }
        account_ = value;
        onChanged();
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearAccount() {
        // Takes the default instance's value rather than a literal, so clearing always matches
        // what a fresh message holds.
        account_ = getDefaultInstance().getAccount();
        onChanged();
        return this;
      }
      /**
       * @param value The bytes for account to set.
       * @return This builder for chaining.
       */
      public Builder setAccountBytes(
          com.google.protobuf.m_2 value) {
        if (value == null) { throw new NullPointerException(); }
        // checkByteStringIsUtf8 is called on value before the assignment, so a throw from it
        // leaves account_ untouched.
        com.google.protobuf.b_2.checkByteStringIsUtf8(value);
        
        account_ = value;
        onChanged();
        return this;
      }

      private java.lang.Object destination_ = "";
      /**
       * @return The destination.
       */
      public java.lang.String getDestination() {
        // Same String caching as getAccount, for destination_.
        java.lang.Object ref = destination_;
        if (!(ref instanceof java.lang.String)) {
          com.google.protobuf.m_2 bs =
              (com.google.protobuf.m_2) ref;
          java.lang.String s = bs.P();
          destination_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * @return The bytes for destination.
       */
      public com.google.protobuf.m_2
          getDestinationBytes() {
        java.lang.Object ref = destination_;
        if (ref instanceof String) {
          com.google.protobuf.m_2 b = 
              com.google.protobuf.m_2.s(
                  (java.lang.String) ref);
          destination_ = b;
          return b;
        } else {
          return (com.google.protobuf.m_2) ref;
        }
      }
      /**
       * @param value The destination to set.
       * @return This builder for chaining.
       */
      public Builder setDestination(
          java.lang.String value) {
        // Null is rejected the same way as in setAccount, before destination_ changes.
        if (value == null) { throw new NullPointerException(); }
        destination_ = value;
        onChanged();
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearDestination() {
        destination_ = getDefaultInstance().getDestination();
        onChanged();
        return this;
      }
      /**
       * @param value The bytes for destination to set.
       * @return This builder for chaining.
       */
      public Builder setDestinationBytes(
          com.google.protobuf.m_2 value) {
        if (value == null) { throw new NullPointerException(); }
        // destination bytes go through the same checkByteStringIsUtf8 call as account bytes before
        // they are stored.
        com.google.protobuf.b_2.checkByteStringIsUtf8(value);
        
        destination_ = value;
        onChanged();
        return this;
      }

      private long destinationTag_ ;
      /**
       * @return The destinationTag.
       */
      @java.lang.Override
      public long getDestinationTag() {
        return destinationTag_;
      }
      /**
       * @param value The destinationTag to set.
       * @return This builder for chaining.
       */
      public Builder setDestinationTag(long value) {

        // Any long is stored. As with amount, 0 is omitted on output and skipped by mergeFrom.
        destinationTag_ = value;
        onChanged();
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearDestinationTag() {
        destinationTag_ = 0L;
        onChanged();
        return this;
      }

      private long flags_ ;
      /**
       * @return The flags.
       */
      @java.lang.Override
      public long getFlags() {
        return flags_;
      }
      /**
       * @param value The flags to set.
       * @return This builder for chaining.
       */
      public Builder setFlags(long value) {

        // flags is stored as given; this class does not check or combine individual bits.
        flags_ = value;
        onChanged();
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearFlags() {
        flags_ = 0L;
        onChanged();
        return this;
      }

      /**
       * Starts as m_2.n, the reference that mergeFrom tests against. A message built from an
       * untouched builder therefore carries that same reference and is skipped for this field when
       * merged elsewhere.
       */
      private com.google.protobuf.m_2 privateKey_ = com.google.protobuf.m_2.n;
      /**
       * @return The privateKey.
       */
      @java.lang.Override
      public com.google.protobuf.m_2 getPrivateKey() {
        return privateKey_;
      }
      /**
       * @param value The privateKey to set.
       * @return This builder for chaining.
       */
      public Builder setPrivateKey(com.google.protobuf.m_2 value) {
        // Stores the given m_2 reference after a null check; nothing here checks its length or
        // content.
        if (value == null) { throw new NullPointerException(); }
        privateKey_ = value;
        onChanged();
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearPrivateKey() {
        // Restores the default instance's reference, which is again the one mergeFrom's identity
        // test skips.
        privateKey_ = getDefaultInstance().getPrivateKey();
        onChanged();
        return this;
      }

      private com.google.protobuf.m_2 memoType_ = com.google.protobuf.m_2.n;
      /**
       * @return The memoType.
       */
      @java.lang.Override
      public com.google.protobuf.m_2 getMemoType() {
        return memoType_;
      }
      /**
       * @param value The memoType to set.
       * @return This builder for chaining.
       */
      public Builder setMemoType(com.google.protobuf.m_2 value) {
        if (value == null) { throw new NullPointerException(); }
        // memoType is stored by reference after the null check, like privateKey.
        memoType_ = value;
        onChanged();
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearMemoType() {
        memoType_ = getDefaultInstance().getMemoType();
        onChanged();
        return this;
      }

      private com.google.protobuf.m_2 memoData_ = com.google.protobuf.m_2.n;
      /**
       * @return The memoData.
       */
      @java.lang.Override
      public com.google.protobuf.m_2 getMemoData() {
        return memoData_;
      }
      /**
       * @param value The memoData to set.
       * @return This builder for chaining.
       */
      public Builder setMemoData(com.google.protobuf.m_2 value) {
        if (value == null) { throw new NullPointerException(); }
        // memoData is stored by reference after the null check, like privateKey.
        memoData_ = value;
        onChanged();
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearMemoData() {
        memoData_ = getDefaultInstance().getMemoData();
        onChanged();
        return this;
      }

      private java.lang.Object memoFormant_ = "";
      /**
       * @return The memoFormant.
       */
      public java.lang.String getMemoFormant() {
        // Same String caching as getAccount, for memoFormant_.
        java.lang.Object ref = memoFormant_;
        if (!(ref instanceof java.lang.String)) {
          com.google.protobuf.m_2 bs =
              (com.google.protobuf.m_2) ref;
          java.lang.String s = bs.P();
          memoFormant_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * @return The bytes for memoFormant.
       */
      public com.google.protobuf.m_2
          getMemoFormantBytes() {
        java.lang.Object ref = memoFormant_;
        if (ref instanceof String) {
          com.google.protobuf.m_2 b = 
              com.google.protobuf.m_2.s(
                  (java.lang.String) ref);
          memoFormant_ = b;
          return b;
        } else {
          return (com.google.protobuf.m_2) ref;
        }
      }
      /**
       * @param value The memoFormant to set.
       * @return This builder for chaining.
       */
      public Builder setMemoFormant(
          java.lang.String value) {
        if (value == null) { throw new NullPointerException(); }
        // Null is rejected before memoFormant_ changes.
        memoFormant_ = value;
        onChanged();
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearMemoFormant() {
        memoFormant_ = getDefaultInstance().getMemoFormant();
        onChanged();
        return this;
      }
      /**
       * @param value The bytes for memoFormant to set.
       * @return This builder for chaining.
       */
      public Builder setMemoFormantBytes(
          com.google.protobuf.m_2 value) {
        if (value == null) { throw new NullPointerException(); }
        // As with account and destination, checkByteStringIsUtf8 runs before the bytes are stored.
        com.google.protobuf.b_2.checkByteStringIsUtf8(value);
        
        memoFormant_ = value;
        onChanged();
        return this;
      }
    }

    /**
     * Created once, in the static initializer, through the no-arg constructor. newBuilder,
     * toBuilder, the typed mergeFrom and every clear method compare against it or read from it.
     */
    private static final SigningInput DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new SigningInput();
    }

    public static SigningInput getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Each parsePartialFrom call runs the private parsing constructor, so every parse yields a new
     * instance. All the static parse methods and Builder.mergeFrom_12 go through this one object.
     */
    private static final com.google.protobuf.u1_2<SigningInput>
        PARSER = new com.google.protobuf.c_2<SigningInput>() {
      @java.lang.Override
      public SigningInput parsePartialFrom(
          com.google.protobuf.n_2 input,
          com.google.protobuf.y_2 extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return new SigningInput(input, extensionRegistry);
      }
    };

    /**
     * parser and getParserForType both return the single static PARSER instance.
     */
    public static com.google.protobuf.u1_2<SigningInput> parser() {
      return PARSER;
    }

    @java.lang.Override
    public com.google.protobuf.u1_2<SigningInput> getParserForType() {
      return PARSER;
    }

    @java.lang.Override
    public SigningInput getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

    @java.lang.Override
    public com.google.protobuf.g1_2 getDefaultInstanceForType_2() {
      return getDefaultInstanceForType();
    }

  }

  /**
   * Read-only view implemented by both SigningInput and its Builder, so code typed against it can
   * read fields from either. It also redeclares reflective methods that come from j1_2.
   */
  public interface SigningInputOrBuilder extends
      com.google.protobuf.j1_2 {

    /**
     * @return The amount.
     */
    long getAmount();

    /**
     * @return The fee.
     */
    long getFee();

    /**
     * @return The sequence.
     */
    int getSequence();

    /**
     * @return The lastLedgerSequence.
     */
    int getLastLedgerSequence();

    /**
     * @return The account.
     */
    java.lang.String getAccount();
    /**
     * @return The bytes for account.
     */
    com.google.protobuf.m_2
        getAccountBytes();

    /**
     * @return The destination.
     */
    java.lang.String getDestination();
    /**
     * @return The bytes for destination.
     */
    com.google.protobuf.m_2
        getDestinationBytes();

    /**
     * @return The destinationTag.
     */
    long getDestinationTag();

    /**
     * @return The flags.
     */
    long getFlags();

    /**
     * @return The privateKey.
     */
    com.google.protobuf.m_2 getPrivateKey();

    /**
     * @return The memoType.
     */
    com.google.protobuf.m_2 getMemoType();

    /**
     * @return The memoData.
     */
    com.google.protobuf.m_2 getMemoData();

    /**
     * @return The memoFormant.
     */
    java.lang.String getMemoFormant();
    /**
     * @return The bytes for memoFormant.
     */
    com.google.protobuf.m_2
        getMemoFormantBytes();

    java.util.List<java.lang.String> findInitializationErrors();

    @java.lang.Override
    java.util.Map<com.google.protobuf.Descriptors.f_2, java.lang.Object> getAllFields();

    @java.lang.Override
    com.google.protobuf.d1_2 getDefaultInstanceForType();

    @java.lang.Override
    com.google.protobuf.g1_2 getDefaultInstanceForType_2();

    @java.lang.Override
    com.google.protobuf.Descriptors.b_2 getDescriptorForType();

    @java.lang.Override
    java.lang.Object getField(com.google.protobuf.Descriptors.f_2 field);

    java.lang.String getInitializationErrorString();

    com.google.protobuf.Descriptors.f_2 getOneofFieldDescriptor(
        com.google.protobuf.Descriptors.j_2 oneof);

    java.lang.Object getRepeatedField(
        com.google.protobuf.Descriptors.f_2 field, int index);

    int getRepeatedFieldCount(com.google.protobuf.Descriptors.f_2 field);

    @java.lang.Override
    com.google.protobuf.m2_2 getUnknownFields();

    @java.lang.Override
    boolean hasField(com.google.protobuf.Descriptors.f_2 field);

    boolean hasOneof(com.google.protobuf.Descriptors.j_2 oneof);

    @java.lang.Override
    boolean isInitialized();
  }
  /**
   * Protobuf type {@code TW.Ripple.Proto.SigningOutput}
   */
  public static final class SigningOutput extends
      com.google.protobuf.k0_2 implements
      SigningOutputOrBuilder {
  /**
   * SigningOutput repeats SigningInput's structure with a single byte field, encoded, which has
   * field number 1.
   */
  private static final long serialVersionUID = 0L;
    // Use SigningOutput.newBuilder() to construct.
    private SigningOutput(com.google.protobuf.k0_2.b_2<?> builder) {
      // Used by Builder.buildPartial, which assigns encoded_ right after this call.
      super(builder);
    }
    private SigningOutput() {
      // encoded_ starts as m_2.n, the reference Builder.mergeFrom tests against by identity.
      encoded_ = com.google.protobuf.m_2.n;
    }

    @java.lang.Override
    @SuppressWarnings({"unused"})
    protected java.lang.Object newInstance(
        com.google.protobuf.k0_2.g_2 unused) {
      return new SigningOutput();
    }

    @java.lang.Override
    public final com.google.protobuf.m2_2
    getUnknownFields() {
      return this.unknownFields;
    }
    private SigningOutput(
        com.google.protobuf.n_2 input,
        com.google.protobuf.y_2 extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Parsing follows the same loop as in SigningInput: tag 10 = 1×8+2 fills encoded_, 0 ends
      // the loop, and any other tag becomes an unknown field.
      this();
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      com.google.protobuf.m2_2.b_2 unknownFields =
          com.google.protobuf.m2_2.g();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.J();
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              if (!parseUnknownField(
                  input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            case 10: {

              // A repeated tag 10 replaces the earlier value, so the last occurrence wins.
              encoded_ = input.q();
              break;
            }
          }
        }
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // Hands the partial instance to e.j, which Builder.mergeFrom_12 later retrieves through
        // e.a().
        throw e.j(this);
      } catch (java.io.IOException e) {
        throw new com.google.protobuf.InvalidProtocolBufferException(
            e).j(this);
      } finally {
        // Runs whether parsing succeeded or failed, so unknownFields is always built.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final com.google.protobuf.Descriptors.b_2
        getDescriptor() {
      return Ripple.internal_static_TW_Ripple_Proto_SigningOutput_descriptor;
    }

    @java.lang.Override
    protected com.google.protobuf.k0_2.f_2
        internalGetFieldAccessorTable() {
      return Ripple.internal_static_TW_Ripple_Proto_SigningOutput_fieldAccessorTable
          .e(
              SigningOutput.class, Builder.class);
    }

    public static final int ENCODED_FIELD_NUMBER = 1;
    private com.google.protobuf.m_2 encoded_;
    /**
     * @return The encoded.
     */
    @java.lang.Override
    public com.google.protobuf.m_2 getEncoded() {
      return encoded_;
    }

    /**
     * Same memo scheme as SigningInput's; 0 is never stored, so the method always returns true.
     */
    private byte memoizedIsInitialized = -1;
    @java.lang.Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    @java.lang.Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // encoded is written only when non-empty, then the unknown fields; getSerializedSize tests
      // the same condition so the two stay in agreement.
      if (!encoded_.isEmpty()) {
        output.q0(1, encoded_);
      }
      unknownFields.writeTo(output);
    }

    @java.lang.Override
    public int getSerializedSize() {
      // Cached in memoizedSize, with -1 meaning not computed, as in SigningInput.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (!encoded_.isEmpty()) {
        size += com.google.protobuf.CodedOutputStream
          .h(1, encoded_);
      }
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @java.lang.Override
    public boolean equals(final java.lang.Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof SigningOutput)) {
        return super.equals(obj);
      }
      SigningOutput other = (SigningOutput) obj;

      // Equal only when encoded and the unknown fields are both equal; an object of another type
      // goes to super.equals.
      if (!getEncoded()
          .equals(other.getEncoded())) return false;
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    @java.lang.Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Same scheme as SigningInput: 19×41+d = 779+d for descriptor hash d, then 37×(779+d)+1 for
      // field 1, then 53 times that plus the encoded hash, then 29 times that plus the
      // unknown-field hash.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + ENCODED_FIELD_NUMBER;
      hash = (53 * hash) + getEncoded().hashCode();
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Same set of parse overloads as SigningInput, all delegating to this type's PARSER.
     */
    public static SigningOutput parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SigningOutput parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.y_2 extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SigningOutput parseFrom(
        com.google.protobuf.m_2 data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SigningOutput parseFrom(
        com.google.protobuf.m_2 data,
        com.google.protobuf.y_2 extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SigningOutput parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SigningOutput parseFrom(
        byte[] data,
        com.google.protobuf.y_2 extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SigningOutput parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.k0_2
          .parseWithIOException(PARSER, input);
    }
    public static SigningOutput parseFrom(
        java.io.InputStream input,
        com.google.protobuf.y_2 extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.k0_2
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static SigningOutput parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.k0_2
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static SigningOutput parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.y_2 extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.k0_2
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static SigningOutput parseFrom(
        com.google.protobuf.n_2 input)
        throws java.io.IOException {
      return com.google.protobuf.k0_2
          .parseWithIOException(PARSER, input);
    }
    public static SigningOutput parseFrom(
        com.google.protobuf.n_2 input,
        com.google.protobuf.y_2 extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.k0_2
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @java.lang.Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(SigningOutput prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @java.lang.Override
    public Builder toBuilder() {
      // The default instance gets a fresh Builder; any other message is merged into one, copying
      // encoded only if it is not the m_2.n reference.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @java.lang.Override
    protected Builder newBuilderForType(
        com.google.protobuf.k0_2.c_2 parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code TW.Ripple.Proto.SigningOutput}
     */
    public static final class Builder extends
        com.google.protobuf.k0_2.b_2<
          Builder> implements
        SigningOutputOrBuilder {
      /**
       * Builder holds one field, encoded_, and copies it into a new SigningOutput in buildPartial.
       */
      public static final com.google.protobuf.Descriptors.b_2
          getDescriptor() {
        return Ripple.internal_static_TW_Ripple_Proto_SigningOutput_descriptor;
      }

      @java.lang.Override
      protected com.google.protobuf.k0_2.f_2
          internalGetFieldAccessorTable() {
        return Ripple.internal_static_TW_Ripple_Proto_SigningOutput_fieldAccessorTable
            .e(
                SigningOutput.class, Builder.class);
      }

      // Construct using Ripple.SigningOutput.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          com.google.protobuf.k0_2.c_2 parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (com.google.protobuf.k0_2.alwaysUseFieldBuilders) {
        }
      }
      /**
       * Resets encoded_ to m_2.n after the superclass clear; clear and clear_2 forward here.
       */
      @java.lang.Override
      public Builder clear_3() {
        super.clear_3();
        encoded_ = com.google.protobuf.m_2.n;
        return this;
      }

      @java.lang.Override
      public com.google.protobuf.d1_2.a_2 clear() {
        return clear_3();
      }

      @java.lang.Override
      public com.google.protobuf.g1_2.a_2 clear_2() {
        return clear_3();
      }

      @java.lang.Override
      public com.google.protobuf.Descriptors.b_2
          getDescriptorForType() {
        return Ripple.internal_static_TW_Ripple_Proto_SigningOutput_descriptor;
      }

      @java.lang.Override
      public SigningOutput getDefaultInstanceForType() {
        return SigningOutput.getDefaultInstance();
      }

      @java.lang.Override
      public com.google.protobuf.g1_2 getDefaultInstanceForType_2() {
        return getDefaultInstanceForType();
      }

      @java.lang.Override
      public SigningOutput build() {
        // SigningOutput.isInitialized always returns true, so this check never throws.
        SigningOutput result = buildPartial();
        if (!result.isInitialized()) {
          throw com.google.protobuf.a_2.a_3.newUninitializedMessageException(result);
        }
        return result;
      }

      @java.lang.Override
      public SigningOutput buildPartial() {
        SigningOutput result = new SigningOutput(this);
        // The m_2 reference is shared with the new message, not copied here.
        result.encoded_ = encoded_;
        onBuilt();
        return result;
      }

      @java.lang.Override
      public Builder clone_4() {
        return super.clone_4();
      }
      @java.lang.Override
      public com.google.protobuf.d1_2.a_2 clone() {
        return clone_4();
      }
      @java.lang.Override
      public com.google.protobuf.b_2.a_2 clone_2() {
        return clone_4();
      }
      @java.lang.Override
      public com.google.protobuf.g1_2.a_2 clone_3() {
        return clone_4();
      }
      @java.lang.Override
      public Builder setField(
          com.google.protobuf.Descriptors.f_2 field,
          java.lang.Object value) {
        return super.setField(field, value);
      }
      @java.lang.Override
      public Builder clearField(
          com.google.protobuf.Descriptors.f_2 field) {
        return super.clearField(field);
      }
      @java.lang.Override
      public com.google.protobuf.d1_2.a_2 clearOneof(
          com.google.protobuf.Descriptors.j_2 oneof) {
        return clearOneof_2(oneof);
      }
      @java.lang.Override
      public Builder clearOneof_2(
          com.google.protobuf.Descriptors.j_2 oneof) {
        return super.clearOneof_2(oneof);
      }
      @java.lang.Override
      public com.google.protobuf.d1_2.a_2 setRepeatedField(
          com.google.protobuf.Descriptors.f_2 field,
          int index, java.lang.Object value) {
        return setRepeatedField_2(field, index, value);
      }
      @java.lang.Override
      public Builder setRepeatedField_2(
          com.google.protobuf.Descriptors.f_2 field,
          int index, java.lang.Object value) {
        return super.setRepeatedField_2(field, index, value);
      }
      @java.lang.Override
      public Builder addRepeatedField(
          com.google.protobuf.Descriptors.f_2 field,
          java.lang.Object value) {
        return super.addRepeatedField(field, value);
      }
      @java.lang.Override
      public final Builder setUnknownFields(
          com.google.protobuf.m2_2 unknownFields) {
        return super.setUnknownFields(unknownFields);
      }
      @java.lang.Override
      public com.google.protobuf.d1_2.a_2 mergeUnknownFields(
          com.google.protobuf.m2_2 unknownFields) {
        return mergeUnknownFields_2(unknownFields);
      }
      @java.lang.Override
      public final Builder mergeUnknownFields_2(
          com.google.protobuf.m2_2 unknownFields) {
        return super.mergeUnknownFields_2(unknownFields);
      }
      @java.lang.Override
      public Builder mergeFrom(com.google.protobuf.d1_2 other) {
        if (other instanceof SigningOutput) {
          return mergeFrom((SigningOutput)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(SigningOutput other) {
        // The default instance is skipped by identity. encoded is then copied only when it is not
        // the very m_2.n reference, since the comparison is by reference, not by content.
        if (other == SigningOutput.getDefaultInstance()) return this;
        if (other.getEncoded() != com.google.protobuf.m_2.n) {
          setEncoded(other.getEncoded());
        }
        // Unknown fields are merged, and onChanged runs even when encoded was skipped.
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      @java.lang.Override
      public final boolean isInitialized() {
        return true;
      }

      @java.lang.Override
      public com.google.protobuf.d1_2.a_2 mergeFrom(
          com.google.protobuf.n_2 input,
          com.google.protobuf.y_2 extensionRegistry)
          throws java.io.IOException {
        return mergeFrom_12(input, extensionRegistry);
      }

      @java.lang.Override
      public com.google.protobuf.b_2.a_2 mergeFrom_8(
          com.google.protobuf.n_2 input,
          com.google.protobuf.y_2 extensionRegistry)
          throws java.io.IOException {
        return mergeFrom_12(input, extensionRegistry);
      }

      @java.lang.Override
      public Builder mergeFrom_12(
          com.google.protobuf.n_2 input,
          com.google.protobuf.y_2 extensionRegistry)
          throws java.io.IOException {
        SigningOutput parsedMessage = null;
        try {
          // Parses a whole SigningOutput and merges it in; on failure the catch recovers the
          // partial message through e.a().
          parsedMessage = (SigningOutput) SigningOutput.PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // keep whatever was read before the failure
          parsedMessage = (SigningOutput) e.a();
          // The finally block merges any recovered partial message before e.m() leaves this
          // method.
          throw e.m();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }

      private com.google.protobuf.m_2 encoded_ = com.google.protobuf.m_2.n;
      /**
       * @return The encoded.
       */
      @java.lang.Override
      public com.google.protobuf.m_2 getEncoded() {
        return encoded_;
      }
      /**
       * @param value The encoded to set.
       * @return This builder for chaining.
       */
      public Builder setEncoded(com.google.protobuf.m_2 value) {
        // A null value throws before encoded_ changes; any other m_2 is stored by reference.
        if (value == null) { throw new NullPointerException(); }
        encoded_ = value;
        onChanged();
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearEncoded() {
        // Restores the default instance's reference, so a cleared field is skipped by a later
        // mergeFrom.
        encoded_ = getDefaultInstance().getEncoded();
        onChanged();
        return this;
      }
    }

    /**
     * Built once in the static initializer; newBuilder, toBuilder and clearEncoded rely on it.
     */
    private static final SigningOutput DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new SigningOutput();
    }

    public static SigningOutput getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static final com.google.protobuf.u1_2<SigningOutput>
        PARSER = new com.google.protobuf.c_2<SigningOutput>() {
      @java.lang.Override
      public SigningOutput parsePartialFrom(
          com.google.protobuf.n_2 input,
          com.google.protobuf.y_2 extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return new SigningOutput(input, extensionRegistry);
      }
    };

    public static com.google.protobuf.u1_2<SigningOutput> parser() {
      return PARSER;
    }

    @java.lang.Override
    public com.google.protobuf.u1_2<SigningOutput> getParserForType() {
      return PARSER;
    }

    @java.lang.Override
    public SigningOutput getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

    @java.lang.Override
    public com.google.protobuf.g1_2 getDefaultInstanceForType_2() {
      return getDefaultInstanceForType();
    }

  }

  /**
   * Read view shared by SigningOutput and its Builder, exposing getEncoded plus the redeclared
   * j1_2 methods.
   */
  public interface SigningOutputOrBuilder extends
      com.google.protobuf.j1_2 {

    /**
     * @return The encoded.
     */
    com.google.protobuf.m_2 getEncoded();

    java.util.List<java.lang.String> findInitializationErrors();

    @java.lang.Override
    java.util.Map<com.google.protobuf.Descriptors.f_2, java.lang.Object> getAllFields();

    @java.lang.Override
    com.google.protobuf.d1_2 getDefaultInstanceForType();

    @java.lang.Override
    com.google.protobuf.g1_2 getDefaultInstanceForType_2();

    @java.lang.Override
    com.google.protobuf.Descriptors.b_2 getDescriptorForType();

    @java.lang.Override
    java.lang.Object getField(com.google.protobuf.Descriptors.f_2 field);

    java.lang.String getInitializationErrorString();

    com.google.protobuf.Descriptors.f_2 getOneofFieldDescriptor(
        com.google.protobuf.Descriptors.j_2 oneof);

    java.lang.Object getRepeatedField(
        com.google.protobuf.Descriptors.f_2 field, int index);

    int getRepeatedFieldCount(com.google.protobuf.Descriptors.f_2 field);

    @java.lang.Override
    com.google.protobuf.m2_2 getUnknownFields();

    @java.lang.Override
    boolean hasField(com.google.protobuf.Descriptors.f_2 field);

    boolean hasOneof(com.google.protobuf.Descriptors.j_2 oneof);

    @java.lang.Override
    boolean isInitialized();
  }

  /**
   * Each of these is assigned once in the static block below. Every descriptor and accessor-table
   * method of the nested classes reads them, and the first such read runs that block.
   */
  private static final com.google.protobuf.Descriptors.b_2
    internal_static_TW_Ripple_Proto_SigningInput_descriptor;
  private static final 
    com.google.protobuf.k0_2.f_2
      internal_static_TW_Ripple_Proto_SigningInput_fieldAccessorTable;
  private static final com.google.protobuf.Descriptors.b_2
    internal_static_TW_Ripple_Proto_SigningOutput_descriptor;
  private static final 
    com.google.protobuf.k0_2.f_2
      internal_static_TW_Ripple_Proto_SigningOutput_fieldAccessorTable;

  /**
   * Returns the file descriptor built in the static block; the message descriptors are taken from
   * its o() list.
   */
  public static com.google.protobuf.Descriptors.g_2
      getDescriptor() {
    return descriptor;
  }
  /**
   * Not final, but the only assignment shown is the one in the static block below.
   */
  private static  com.google.protobuf.Descriptors.g_2
      descriptor;
  static {
    // descriptorData is passed to g_2.t together with an empty dependency array to build the file
    // descriptor.
    java.lang.String[] descriptorData = {
      ""
    };
    descriptor = com.google.protobuf.Descriptors.g_2.t(
        descriptorData, new com.google.protobuf.Descriptors.g_2[] {
        });
    // Message descriptors are picked by position from getDescriptor().o(): index 0 for
    // SigningInput and index 1 for SigningOutput. These indexes must match the order of the
    // messages within descriptorData.
    internal_static_TW_Ripple_Proto_SigningInput_descriptor =
      (com.google.protobuf.Descriptors.b_2) getDescriptor().o().get(0);
    // Pairs the SigningInput descriptor with a twelve-entry name array.
    // internalGetFieldAccessorTable in the message and in its Builder binds the table to their
    // classes through e.
    internal_static_TW_Ripple_Proto_SigningInput_fieldAccessorTable = new
      com.google.protobuf.k0_2.f_2(
        internal_static_TW_Ripple_Proto_SigningInput_descriptor,
        new java.lang.String[] { "Amount", "", "Sequence", "LastLedgerSequence", "Account", "Destination", "DestinationTag", "Flags", "PrivateKey", "MemoType", "MemoData", "MemoFormant", });
    internal_static_TW_Ripple_Proto_SigningOutput_descriptor =
      (com.google.protobuf.Descriptors.b_2) getDescriptor().o().get(1);
    // SigningOutput's table has a single name entry, matching its one field.
    internal_static_TW_Ripple_Proto_SigningOutput_fieldAccessorTable = new
      com.google.protobuf.k0_2.f_2(
        internal_static_TW_Ripple_Proto_SigningOutput_descriptor,
        new java.lang.String[] { "Encoded", });
  }
}
