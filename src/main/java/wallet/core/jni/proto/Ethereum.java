/*
 * Defines two protocol-buffer message types, SigningInput with eight fields and SigningOutput with
 * four, each with a builder, a parser and a shared default instance. Incoming bytes reach a
 * message through the parseFrom overloads, which pass them to PARSER and then to a private
 * constructor that reads tagged fields until the input ends. Outgoing bytes come from writeTo,
 * which emits each non-empty field in field-number order and then the retained unknown fields.
 * Builders come from newBuilder or toBuilder, collect values through setters or mergeFrom, and
 * build copies their field references into a fresh message. Descriptor and reflective access read
 * fields that only the outer static block fills.
 */
package wallet.core.jni.proto;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.d1_2;
import com.google.protobuf.g1_2;
import com.google.protobuf.j1_2;
import com.google.protobuf.k0_2;
import com.google.protobuf.m2_2;
import com.google.protobuf.m_2;
import com.google.protobuf.n_2;
import com.google.protobuf.u1_2;
import com.google.protobuf.w_2;
import com.google.protobuf.y_2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * Serves only as a namespace: the private constructor blocks instances, and the useful parts are
 * the nested types and the static descriptor state at the bottom.
 */
public final class Ethereum {
  private Ethereum() {}

  /**
   * Adds nothing to the given y_2 registry; the body is empty, so calling it has no effect.
   */
  public static void registerAllExtensions(
      y_2 registry) {
  }

  public static void registerAllExtensions(
      w_2 registry) {
    // Casts the w_2 registry to y_2 and forwards it to the overload above, so both overloads end
    // in the same empty method.
    registerAllExtensions(
        (y_2) registry);
  }

  /**
   * Read-only view shared by SigningInput and its Builder, so code that only reads the eight
   * fields can accept either a finished message or one still being built. ToAddress is exposed
   * both as a String and in its byte form.
   */
  public interface SigningInputOrBuilder extends
      j1_2 {

    /**
     * <code>bytes ChainId = 1;</code>
     * @return The chainId.
     */
    m_2 getChainId();

    /**
     * <code>bytes Nonce = 2;</code>
     * @return The nonce.
     */
    m_2 getNonce();

    /**
     * <code>bytes GasPrice = 3;</code>
     * @return The gasPrice.
     */
    m_2 getGasPrice();

    /**
     * <code>bytes GasLimit = 4;</code>
     * @return The gasLimit.
     */
    m_2 getGasLimit();

    /**
     * <code>string ToAddress = 5;</code>
     * @return The toAddress.
     */
    String getToAddress();
    /**
     * <code>string ToAddress = 5;</code>
     * @return The bytes for toAddress.
     */
    m_2
        getToAddressBytes();

    /**
     * <code>bytes Amount = 6;</code>
     * @return The amount.
     */
    m_2 getAmount();

    /**
     * <code>bytes Payload = 7;</code>
     * @return The payload.
     */
    m_2 getPayload();

    /**
     * <code>bytes PrivateKey = 8;</code>
     * @return The privateKey.
     */
    m_2 getPrivateKey();
  }
  /**
   * Protobuf type {@code TW.Ethereum.Proto.SigningInput}
   */
  public  static final class SigningInput extends
      k0_2 implements
      SigningInputOrBuilder {
  private static final long serialVersionUID = 0L;
    // Use SigningInput.newBuilder() to construct.
    private SigningInput(k0_2.b_2<?> builder) {
      // Used by Builder.buildPartial, which assigns every field on the new object right after this
      // super call; the fields are not defaulted here.
      super(builder);
    }
    /**
     * Gives every field its default: m_2.n for the seven byte fields and an empty String for
     * ToAddress. The parsing constructor runs this first through this(), so any field absent from
     * the input keeps these values, and DEFAULT_INSTANCE is built from it.
     */
    private SigningInput() {
      chainId_ = com.google.protobuf.m_2.n;
      nonce_ = com.google.protobuf.m_2.n;
      gasPrice_ = com.google.protobuf.m_2.n;
      gasLimit_ = com.google.protobuf.m_2.n;
      toAddress_ = "";
      amount_ = com.google.protobuf.m_2.n;
      payload_ = com.google.protobuf.m_2.n;
      privateKey_ = com.google.protobuf.m_2.n;
    }

    /**
     * Returns a fresh default-valued message; the argument is ignored.
     */
    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        k0_2.g_2 unused) {
      return new SigningInput();
    }

    @Override
    public final m2_2
    getUnknownFields() {
      return unknownFields;
    }
    /**
     * Reads one SigningInput from the n_2 stream. Each loop pass reads a tag and switches on it; a
     * field seen twice keeps its last value because every case simply overwrites it. Tags not
     * listed are handed to parseUnknownField with the unknownFields builder, so they survive a
     * later writeTo.
     */
    private SigningInput(
        n_2 input,
        y_2 extensionRegistry)
        throws InvalidProtocolBufferException {
      this();
      // A null registry fails here with NullPointerException before any input is consumed.
      Objects.requireNonNull(extensionRegistry);
      m2_2.b_2 unknownFields =
          m2_2.g();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.J();
          switch (tag) {
            // A tag of 0 ends the loop; in the protobuf wire format no real field has tag 0,
            // because field numbers start at 1.
            case 0:
              done = true;
              break;
            // Each case value is the protobuf tag (field number << 3) | 2, where 2 is the
            // length-delimited wire type. For ChainId, field 1 gives (1 << 3) | 2 = 10, and the
            // cases climb by 8 per field up to 66 for PrivateKey, field 8.
            case 10: {

              chainId_ = input.q();
              break;
            }
            case 18: {

              nonce_ = input.q();
              break;
            }
            case 26: {

              gasPrice_ = input.q();
              break;
            }
            case 34: {

              gasLimit_ = input.q();
              break;
            }
            case 42: {
              // Tag 42 is (5 << 3) | 2, ToAddress. Unlike the byte fields it is read with I() and
              // stored as a String, so getToAddress returns it without conversion while
              // getToAddressBytes has to convert it once.
              String s = input.I();

              toAddress_ = s;
              break;
            }
            case 50: {

              amount_ = input.q();
              break;
            }
            case 58: {

              payload_ = input.q();
              break;
            }
            case 66: {

              privateKey_ = input.q();
              break;
            }
            default: {
              // When parseUnknownField returns false the loop stops and the message ends at that
              // tag; otherwise the field is kept in unknownFields and reading goes on.
              if (!parseUnknownField(
                  input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Parse failures leave through this catch after e.j(this) is applied with this partly
        // filled message. A plain IOException is first wrapped in InvalidProtocolBufferException,
        // so callers see a single exception type.
        throw e.j(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e).j(this);
      } finally {
        // Runs on success and on failure alike, so unknownFields is built and assigned even when
        // parsing throws part way through.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    /**
     * Returns the message descriptor that the outer static block took from index 0.
     */
    public static final Descriptors.b_2
        getDescriptor() {
      return Ethereum.internal_static_TW_Ethereum_Proto_SigningInput_descriptor;
    }

    @Override
    protected k0_2.f_2
        internalGetFieldAccessorTable() {
      return Ethereum.internal_static_TW_Ethereum_Proto_SigningInput_fieldAccessorTable
          .e(
              SigningInput.class, Builder.class);
    }

    /**
     * Field-number constants. The parser's case labels are literal tags derived from them (number
     * × 8 + 2, so 1 becomes 10), so renumbering a field needs both places updated. hashCode also
     * mixes these numbers in.
     */
    public static final int CHAIN_ID_FIELD_NUMBER = 1;
    private com.google.protobuf.m_2 chainId_;
    /**
     * <code>bytes ChainId = 1;</code>
     * @return The chainId.
     */
    public com.google.protobuf.m_2 getChainId() {
      return chainId_;
    }

    public static final int NONCE_FIELD_NUMBER = 2;
    private com.google.protobuf.m_2 nonce_;
    /**
     * <code>bytes Nonce = 2;</code>
     * @return The nonce.
     */
    public com.google.protobuf.m_2 getNonce() {
      return nonce_;
    }

    public static final int GAS_PRICE_FIELD_NUMBER = 3;
    private com.google.protobuf.m_2 gasPrice_;
    /**
     * <code>bytes GasPrice = 3;</code>
     * @return The gasPrice.
     */
    public com.google.protobuf.m_2 getGasPrice() {
      return gasPrice_;
    }

    public static final int GAS_LIMIT_FIELD_NUMBER = 4;
    private com.google.protobuf.m_2 gasLimit_;
    /**
     * <code>bytes GasLimit = 4;</code>
     * @return The gasLimit.
     */
    public com.google.protobuf.m_2 getGasLimit() {
      return gasLimit_;
    }

    public static final int TO_ADDRESS_FIELD_NUMBER = 5;
    /**
     * Holds ToAddress as either a String or an m_2, whichever form was last produced; the two
     * getters below convert on demand and cache the result here. It is volatile so that a cached
     * conversion written by one thread is visible to readers on another.
     */
    private volatile Object toAddress_;
    /**
     * <code>string ToAddress = 5;</code>
     * @return The toAddress.
     */
    public String getToAddress() {
      // If the field still holds bytes, they are converted with P(), the field is replaced with
      // the String and that String is returned, so later calls take the instanceof branch.
      Object ref = toAddress_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.m_2 bs =
            (com.google.protobuf.m_2) ref;
        String s = bs.P();
        toAddress_ = s;
        return s;
      }
    }
    /**
     * <code>string ToAddress = 5;</code>
     * @return The bytes for toAddress.
     */
    public com.google.protobuf.m_2
        getToAddressBytes() {
      // The reverse of getToAddress: a String is turned into m_2 through m_2.s, cached in
      // toAddress_ and returned. writeTo and getSerializedSize call this for their emptiness test,
      // which leaves the field in byte form before it is written.
      Object ref = toAddress_;
      if (ref instanceof String) {
        com.google.protobuf.m_2 b =
            com.google.protobuf.m_2.s(
                (String) ref);
        toAddress_ = b;
        return b;
      } else {
        return (com.google.protobuf.m_2) ref;
      }
    }

    public static final int AMOUNT_FIELD_NUMBER = 6;
    private com.google.protobuf.m_2 amount_;
    /**
     * <code>bytes Amount = 6;</code>
     * @return The amount.
     */
    public com.google.protobuf.m_2 getAmount() {
      return amount_;
    }

    public static final int PAYLOAD_FIELD_NUMBER = 7;
    private com.google.protobuf.m_2 payload_;
    /**
     * <code>bytes Payload = 7;</code>
     * @return The payload.
     */
    public com.google.protobuf.m_2 getPayload() {
      return payload_;
    }

    public static final int PRIVATE_KEY_FIELD_NUMBER = 8;
    private com.google.protobuf.m_2 privateKey_;
    /**
     * <code>bytes PrivateKey = 8;</code>
     * @return The privateKey.
     */
    public com.google.protobuf.m_2 getPrivateKey() {
      return privateKey_;
    }

    /**
     * Caches the isInitialized answer: -1 means not yet computed, 1 means true and 0 means false.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // No field carries a check, so the first call records 1 and every call returns true; this
      // class never stores 0.
      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Writes each field only when it is non-empty, in ascending field-number order 1 through 8,
      // so a default-valued message produces no field bytes, only any unknown fields.
      if (!chainId_.isEmpty()) {
        output.q0(1, chainId_);
      }
      if (!nonce_.isEmpty()) {
        output.q0(2, nonce_);
      }
      if (!gasPrice_.isEmpty()) {
        output.q0(3, gasPrice_);
      }
      if (!gasLimit_.isEmpty()) {
        output.q0(4, gasLimit_);
      }
      // ToAddress is tested through getToAddressBytes rather than the raw field, because
      // toAddress_ may hold a String; that call also leaves the byte form cached for writeString.
      if (!getToAddressBytes().isEmpty()) {
        k0_2.writeString(output, 5, toAddress_);
      }
      if (!amount_.isEmpty()) {
        output.q0(6, amount_);
      }
      if (!payload_.isEmpty()) {
        output.q0(7, payload_);
      }
      if (!privateKey_.isEmpty()) {
        output.q0(8, privateKey_);
      }
      // Unknown fields kept from parsing are written after the known ones, so re-serialising a
      // parsed message keeps them.
      unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // memoizedSize holds -1 until computed; after that the cached total is returned. The same
      // isEmpty tests as in writeTo are used, and skipping a field here that writeTo emits, or the
      // reverse, would make the size disagree with the written bytes.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (!chainId_.isEmpty()) {
        size += CodedOutputStream
          .h(1, chainId_);
      }
      if (!nonce_.isEmpty()) {
        size += CodedOutputStream
          .h(2, nonce_);
      }
      if (!gasPrice_.isEmpty()) {
        size += CodedOutputStream
          .h(3, gasPrice_);
      }
      if (!gasLimit_.isEmpty()) {
        size += CodedOutputStream
          .h(4, gasLimit_);
      }
      // computeStringSize receives toAddress_ after getToAddressBytes has cached the byte form in
      // it.
      if (!getToAddressBytes().isEmpty()) {
        size += k0_2.computeStringSize(5, toAddress_);
      }
      if (!amount_.isEmpty()) {
        size += CodedOutputStream
          .h(6, amount_);
      }
      if (!payload_.isEmpty()) {
        size += CodedOutputStream
          .h(7, payload_);
      }
      if (!privateKey_.isEmpty()) {
        size += CodedOutputStream
          .h(8, privateKey_);
      }
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      // An object of another type is not compared field by field; the decision passes to the
      // superclass equals.
      if (!(obj instanceof SigningInput)) {
        return super.equals(obj);
      }
      SigningInput other = (SigningInput) obj;

      // Fields are compared in field order, stopping at the first mismatch. Unknown fields must
      // also match, so two messages with the same known values but different retained extras are
      // unequal.
      if (!getChainId()
          .equals(other.getChainId())) return false;
      if (!getNonce()
          .equals(other.getNonce())) return false;
      if (!getGasPrice()
          .equals(other.getGasPrice())) return false;
      if (!getGasLimit()
          .equals(other.getGasLimit())) return false;
      // ToAddress is compared as a String through getToAddress, so one side holding bytes and the
      // other holding a String still match when the text agrees; the call may convert and cache
      // either side's field.
      if (!getToAddress()
          .equals(other.getToAddress())) return false;
      if (!getAmount()
          .equals(other.getAmount())) return false;
      if (!getPayload()
          .equals(other.getPayload())) return false;
      if (!getPrivateKey()
          .equals(other.getPrivateKey())) return false;
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // memoizedHashCode is 0 until computed, so a hash that happens to come out as 0 is
      // recomputed on every call.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Starts at 41 and multiplies by 19 before adding the descriptor's hash (41 × 19 = 779, plus
      // that hash). Each field then adds its number after a ×37 step and its value's hash after a
      // ×53 step, and the unknown fields close with a ×29 step; int overflow wraps silently. The
      // mixed-in values are the ones equals compares, with ToAddress in String form, so equal
      // messages hash alike.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + CHAIN_ID_FIELD_NUMBER;
      hash = (53 * hash) + getChainId().hashCode();
      hash = (37 * hash) + NONCE_FIELD_NUMBER;
      hash = (53 * hash) + getNonce().hashCode();
      hash = (37 * hash) + GAS_PRICE_FIELD_NUMBER;
      hash = (53 * hash) + getGasPrice().hashCode();
      hash = (37 * hash) + GAS_LIMIT_FIELD_NUMBER;
      hash = (53 * hash) + getGasLimit().hashCode();
      hash = (37 * hash) + TO_ADDRESS_FIELD_NUMBER;
      hash = (53 * hash) + getToAddress().hashCode();
      hash = (37 * hash) + AMOUNT_FIELD_NUMBER;
      hash = (53 * hash) + getAmount().hashCode();
      hash = (37 * hash) + PAYLOAD_FIELD_NUMBER;
      hash = (53 * hash) + getPayload().hashCode();
      hash = (37 * hash) + PRIVATE_KEY_FIELD_NUMBER;
      hash = (53 * hash) + getPrivateKey().hashCode();
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static SigningInput parseFrom(
        java.nio.ByteBuffer data)
        throws InvalidProtocolBufferException {
      // Byte-buffer, m_2 and byte[] inputs go straight to PARSER, which ends in the parsing
      // constructor; malformed data raises InvalidProtocolBufferException.
      return PARSER.parseFrom(data);
    }
    public static SigningInput parseFrom(
        java.nio.ByteBuffer data,
        y_2 extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SigningInput parseFrom(
        m_2 data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SigningInput parseFrom(
        m_2 data,
        y_2 extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SigningInput parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SigningInput parseFrom(
        byte[] data,
        y_2 extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SigningInput parseFrom(InputStream input)
        throws IOException {
      // Stream inputs go through k0_2.parseWithIOException, so read errors on the stream can
      // surface as IOException, as the throws clause declares.
      return k0_2
          .parseWithIOException(PARSER, input);
    }
    public static SigningInput parseFrom(
        InputStream input,
        y_2 extensionRegistry)
        throws IOException {
      return k0_2
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static SigningInput parseDelimitedFrom(InputStream input)
        throws IOException {
      // The delimited variants read a length prefix before the message, so several messages can
      // share one stream; each call consumes one.
      return k0_2
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static SigningInput parseDelimitedFrom(
        InputStream input,
        y_2 extensionRegistry)
        throws IOException {
      return k0_2
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static SigningInput parseFrom(
        n_2 input)
        throws IOException {
      return k0_2
          .parseWithIOException(PARSER, input);
    }
    public static SigningInput parseFrom(
        n_2 input,
        y_2 extensionRegistry)
        throws IOException {
      return k0_2
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // DEFAULT_INSTANCE.toBuilder() takes the this == DEFAULT_INSTANCE branch, so this returns an
      // empty Builder without a merge.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(SigningInput prototype) {
      // Starts from an empty Builder and merges the prototype; fields that are the m_2.n object
      // itself are skipped by mergeFrom.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // Only the shared default gets a plain new Builder; any other message is merged into one,
      // which copies its non-default fields and its unknown fields.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        k0_2.c_2 parent) {
      // Creates a Builder tied to the given parent through the super(parent) constructor.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code TW.Ethereum.Proto.SigningInput}
     */
    public static final class Builder extends
        k0_2.b_2<
          Builder> implements
        SigningInputOrBuilder {
      public static final Descriptors.b_2
          getDescriptor() {
        return Ethereum.internal_static_TW_Ethereum_Proto_SigningInput_descriptor;
      }

      @Override
      protected k0_2.f_2
          internalGetFieldAccessorTable() {
        return Ethereum.internal_static_TW_Ethereum_Proto_SigningInput_fieldAccessorTable
            .e(
                SigningInput.class, Builder.class);
      }

      // Construct using SigningInput.newBuilder()
      private Builder() {
        // Mutable counterpart of SigningInput with its own copy of all eight fields, starting from
        // the same defaults as the message. Setters reject null and call onChanged. buildPartial
        // copies the field references into a new message, and setters only reassign fields, so
        // changing the Builder after a build does not affect that result.
        maybeForceBuilderInitialization();
      }

      private Builder(
          k0_2.c_2 parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (k0_2
                .alwaysUseFieldBuilders) {
        }
      }
      @Override
      public d1_2.a_2 clear() {
        // clear and clear_2 differ only in declared return type; both reset through clear_3.
        return clear_3();
      }

      @Override
      public g1_2.a_2 clear_2() {
        return clear_3();
      }

      @Override
      public Builder clear_3() {
        // super.clear_3 runs first, then every field returns to its starting value: m_2.n for the
        // byte fields and an empty String for ToAddress.
        super.clear_3();
        chainId_ = com.google.protobuf.m_2.n;

        nonce_ = com.google.protobuf.m_2.n;

        gasPrice_ = com.google.protobuf.m_2.n;

        gasLimit_ = com.google.protobuf.m_2.n;

        toAddress_ = "";

        amount_ = com.google.protobuf.m_2.n;

        payload_ = com.google.protobuf.m_2.n;

        privateKey_ = com.google.protobuf.m_2.n;

        return this;
      }

      @Override
      public Descriptors.b_2
          getDescriptorForType() {
        return Ethereum.internal_static_TW_Ethereum_Proto_SigningInput_descriptor;
      }

      @Override
      public SigningInput getDefaultInstanceForType() {
        return SigningInput.getDefaultInstance();
      }

      @Override
      public g1_2 getDefaultInstanceForType_2() {
        return getDefaultInstanceForType();
      }

      @Override
      public SigningInput build() {
        // Builds through buildPartial and then checks isInitialized; since
        // SigningInput.isInitialized returns true on every path, the exception branch is not
        // reached for this type.
        SigningInput result = buildPartial();
        if (!result.isInitialized()) {
          throw com.google.protobuf.a_2.a_3
              .newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public SigningInput buildPartial() {
        // Passes this Builder to the message's super(builder) constructor, then assigns all eight
        // fields directly, sharing the same references. toAddress_ is carried over in whichever
        // form, String or m_2, it holds at that moment.
        SigningInput result = new SigningInput(this);
        result.chainId_ = chainId_;
        result.nonce_ = nonce_;
        result.gasPrice_ = gasPrice_;
        result.gasLimit_ = gasLimit_;
        result.toAddress_ = toAddress_;
        result.amount_ = amount_;
        result.payload_ = payload_;
        result.privateKey_ = privateKey_;
        onBuilt();
        return result;
      }

      @Override
      public d1_2.a_2 clone() {
        // The three clone overloads differ only in declared return type, and each ends in clone_4,
        // which delegates to the superclass.
        return clone_4();
      }
      @Override
      public com.google.protobuf.b_2.a_2 clone_2() {
        return clone_4();
      }
      @Override
      public g1_2.a_2 clone_3() {
        return clone_4();
      }
      @Override
      public Builder clone_4() {
        return super.clone_4();
      }
      @Override
      public Builder setField(
          Descriptors.f_2 field,
          Object value) {
        // The reflective setField, clearField, clearOneof, setRepeatedField and addRepeatedField
        // overrides add no logic; they forward to the superclass and narrow the return type to
        // Builder so calls can be chained.
        return super.setField(field, value);
      }
      @Override
      public Builder clearField(
          Descriptors.f_2 field) {
        return super.clearField(field);
      }
      @Override
      public d1_2.a_2 clearOneof(
          Descriptors.j_2 oneof) {
        return clearOneof_2(oneof);
      }
      @Override
      public Builder clearOneof_2(
          Descriptors.j_2 oneof) {
        return super.clearOneof_2(oneof);
      }
      @Override
      public d1_2.a_2 setRepeatedField(
          Descriptors.f_2 field,
          int index, Object value) {
        return setRepeatedField_2(field, index, value);
      }
      @Override
      public Builder setRepeatedField_2(
          Descriptors.f_2 field,
          int index, Object value) {
        return super.setRepeatedField_2(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          Descriptors.f_2 field,
          Object value) {
        return super.addRepeatedField(field, value);
      }
      @Override
      public Builder mergeFrom(d1_2 other) {
        // A SigningInput takes the typed field-by-field merge below; any other message type falls
        // to the superclass's generic merge.
        if (other instanceof SigningInput) {
          return mergeFrom((SigningInput)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(SigningInput other) {
        // Merging the shared default instance returns at once and changes nothing, without calling
        // onChanged.
        if (other == SigningInput.getDefaultInstance()) return this;
        // Each byte field is compared to m_2.n by reference, not by content. Any other value
        // replaces this Builder's current value through its setter rather than being combined with
        // it.
        if (other.getChainId() != com.google.protobuf.m_2.n) {
          setChainId(other.getChainId());
        }
        if (other.getNonce() != com.google.protobuf.m_2.n) {
          setNonce(other.getNonce());
        }
        if (other.getGasPrice() != com.google.protobuf.m_2.n) {
          setGasPrice(other.getGasPrice());
        }
        if (other.getGasLimit() != com.google.protobuf.m_2.n) {
          setGasLimit(other.getGasLimit());
        }
        // ToAddress is tested in String form but copied as the raw toAddress_ object, so a byte
        // form cached in other carries over without conversion.
        if (!other.getToAddress().isEmpty()) {
          toAddress_ = other.toAddress_;
          onChanged();
        }
        if (other.getAmount() != com.google.protobuf.m_2.n) {
          setAmount(other.getAmount());
        }
        if (other.getPayload() != com.google.protobuf.m_2.n) {
          setPayload(other.getPayload());
        }
        if (other.getPrivateKey() != com.google.protobuf.m_2.n) {
          setPrivateKey(other.getPrivateKey());
        }
        // Unknown fields from other are merged in, and then onChanged runs once more for the whole
        // merge.
        mergeUnknownFields_2(other.unknownFields);
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        // The Builder has nothing to check, so it reports itself initialised unconditionally.
        return true;
      }

      @Override
      public d1_2.a_2 mergeFrom(
          n_2 input,
          y_2 extensionRegistry)
          throws IOException {
        // Both untyped overloads route to mergeFrom_12, so stream merging is handled in one
        // method.
        return mergeFrom_12(input, extensionRegistry);
      }

      @Override
      public com.google.protobuf.b_2.a_2 mergeFrom_8(
          n_2 input,
          y_2 extensionRegistry)
          throws IOException {
        return mergeFrom_12(input, extensionRegistry);
      }

      @Override
      public Builder mergeFrom_12(
          n_2 input,
          y_2 extensionRegistry)
          throws IOException {
        SigningInput parsedMessage = null;
        try {
          // Parses a whole SigningInput from the stream with PARSER and merges it into this
          // Builder, so fields already set here stay unless the input supplies a value that passes
          // mergeFrom's checks.
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // On a parse error the object returned by e.a() is cast to SigningInput and kept, and
          // e.m() is thrown. The finally block still merges that kept object when it is non-null,
          // so its contents reach the Builder before the exception propagates.
          parsedMessage = (SigningInput) e.a();
          throw e.m();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }

      private m_2 chainId_ = com.google.protobuf.m_2.n;
      /**
       * <code>bytes ChainId = 1;</code>
       * @return The chainId.
       */
      public com.google.protobuf.m_2 getChainId() {
        return chainId_;
      }
      /**
       * <code>bytes ChainId = 1;</code>
       * @param value The chainId to set.
       * @return This builder for chaining.
       */
      public Builder setChainId(com.google.protobuf.m_2 value) {
        // Each setter throws NullPointerException on null before touching the field, so the fields
        // never hold null; onChanged follows every store.
        if (value == null) { throw new NullPointerException(); }
        
        chainId_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>bytes ChainId = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearChainId() {
        
        // Clearing copies the default instance's value, the m_2.n set by the message's private
        // constructor, which is also the value the field starts with.
        chainId_ = getDefaultInstance().getChainId();
        onChanged();
        return this;
      }

      private m_2 nonce_ = com.google.protobuf.m_2.n;
      /**
       * <code>bytes Nonce = 2;</code>
       * @return The nonce.
       */
      public com.google.protobuf.m_2 getNonce() {
        return nonce_;
      }
      /**
       * <code>bytes Nonce = 2;</code>
       * @param value The nonce to set.
       * @return This builder for chaining.
       */
      public Builder setNonce(com.google.protobuf.m_2 value) {
        if (value == null) { throw new NullPointerException(); }
        
        nonce_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>bytes Nonce = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearNonce() {
        
        nonce_ = getDefaultInstance().getNonce();
        onChanged();
        return this;
      }

      private m_2 gasPrice_ = com.google.protobuf.m_2.n;
      /**
       * <code>bytes GasPrice = 3;</code>
       * @return The gasPrice.
       */
      public com.google.protobuf.m_2 getGasPrice() {
        return gasPrice_;
      }
      /**
       * <code>bytes GasPrice = 3;</code>
       * @param value The gasPrice to set.
       * @return This builder for chaining.
       */
      public Builder setGasPrice(com.google.protobuf.m_2 value) {
        if (value == null) { throw new NullPointerException(); }
        
        gasPrice_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>bytes GasPrice = 3;</code>
       * @return This builder for chaining.
       */
      public Builder clearGasPrice() {
        
        gasPrice_ = getDefaultInstance().getGasPrice();
        onChanged();
        return this;
      }

      private m_2 gasLimit_ = com.google.protobuf.m_2.n;
      /**
       * <code>bytes GasLimit = 4;</code>
       * @return The gasLimit.
       */
      public com.google.protobuf.m_2 getGasLimit() {
        return gasLimit_;
      }
      /**
       * <code>bytes GasLimit = 4;</code>
       * @param value The gasLimit to set.
       * @return This builder for chaining.
       */
      public Builder setGasLimit(com.google.protobuf.m_2 value) {
        if (value == null) { throw new NullPointerException(); }
        
        gasLimit_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>bytes GasLimit = 4;</code>
       * @return This builder for chaining.
       */
      public Builder clearGasLimit() {
        
        gasLimit_ = getDefaultInstance().getGasLimit();
        onChanged();
        return this;
      }

      /**
       * Like the message field, this holds either a String or an m_2, and the Builder's getters
       * convert and cache in the same way. It is not volatile here.
       */
      private Object toAddress_ = "";
      /**
       * <code>string ToAddress = 5;</code>
       * @return The toAddress.
       */
      public String getToAddress() {
        // The byte form is converted with P() and replaced by the String, so later reads skip the
        // conversion.
        Object ref = toAddress_;
        if (!(ref instanceof String)) {
          com.google.protobuf.m_2 bs =
              (com.google.protobuf.m_2) ref;
          String s = bs.P();
          toAddress_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>string ToAddress = 5;</code>
       * @return The bytes for toAddress.
       */
      public com.google.protobuf.m_2
          getToAddressBytes() {
        // The String form is converted with m_2.s and cached as bytes; mergeFrom and buildPartial
        // then pass on that form unchanged.
        Object ref = toAddress_;
        if (ref instanceof String) {
          com.google.protobuf.m_2 b =
              com.google.protobuf.m_2.s(
                  (String) ref);
          toAddress_ = b;
          return b;
        } else {
          return (com.google.protobuf.m_2) ref;
        }
      }
      /**
       * <code>string ToAddress = 5;</code>
       * @param value The toAddress to set.
       * @return This builder for chaining.
       */
      public Builder setToAddress(
          String value) {
        // Stores the String as given; a null value throws NullPointerException and leaves the
        // current value in place.
        if (value == null) { throw new NullPointerException(); }
        
        toAddress_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>string ToAddress = 5;</code>
       * @return This builder for chaining.
       */
      public Builder clearToAddress() {
        
        // Restores the empty String held by the default instance.
        toAddress_ = getDefaultInstance().getToAddress();
        onChanged();
        return this;
      }
      /**
       * <code>string ToAddress = 5;</code>
       * @param value The bytes for toAddress to set.
       * @return This builder for chaining.
       */
      public Builder setToAddressBytes(
          com.google.protobuf.m_2 value) {
        if (value == null) { throw new NullPointerException(); }
        // The bytes go through checkByteStringIsUtf8 before the store and stay in byte form until
        // getToAddress converts them.
        checkByteStringIsUtf8(value);
        
        toAddress_ = value;
        onChanged();
        return this;
      }

      private m_2 amount_ = com.google.protobuf.m_2.n;
      /**
       * <code>bytes Amount = 6;</code>
       * @return The amount.
       */
      public com.google.protobuf.m_2 getAmount() {
        return amount_;
      }
      /**
       * <code>bytes Amount = 6;</code>
       * @param value The amount to set.
       * @return This builder for chaining.
       */
      public Builder setAmount(com.google.protobuf.m_2 value) {
        if (value == null) { throw new NullPointerException(); }
        
        amount_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>bytes Amount = 6;</code>
       * @return This builder for chaining.
       */
      public Builder clearAmount() {
        
        amount_ = getDefaultInstance().getAmount();
        onChanged();
        return this;
      }

      private m_2 payload_ = com.google.protobuf.m_2.n;
      /**
       * <code>bytes Payload = 7;</code>
       * @return The payload.
       */
      public com.google.protobuf.m_2 getPayload() {
        return payload_;
      }
      /**
       * <code>bytes Payload = 7;</code>
       * @param value The payload to set.
       * @return This builder for chaining.
       */
      public Builder setPayload(com.google.protobuf.m_2 value) {
        if (value == null) { throw new NullPointerException(); }
        
        payload_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>bytes Payload = 7;</code>
       * @return This builder for chaining.
       */
      public Builder clearPayload() {
        
        payload_ = getDefaultInstance().getPayload();
        onChanged();
        return this;
      }

      private m_2 privateKey_ = com.google.protobuf.m_2.n;
      /**
       * <code>bytes PrivateKey = 8;</code>
       * @return The privateKey.
       */
      public com.google.protobuf.m_2 getPrivateKey() {
        return privateKey_;
      }
      /**
       * <code>bytes PrivateKey = 8;</code>
       * @param value The privateKey to set.
       * @return This builder for chaining.
       */
      public Builder setPrivateKey(com.google.protobuf.m_2 value) {
        if (value == null) { throw new NullPointerException(); }
        
        privateKey_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>bytes PrivateKey = 8;</code>
       * @return This builder for chaining.
       */
      public Builder clearPrivateKey() {
        
        privateKey_ = getDefaultInstance().getPrivateKey();
        onChanged();
        return this;
      }
      @Override
      public final Builder setUnknownFields(
          final m2_2 unknownFields) {
        // The unknown-field overrides only narrow return types; mergeUnknownFields routes to
        // mergeUnknownFields_2, which mergeFrom(SigningInput) also uses.
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public d1_2.a_2 mergeUnknownFields(
          final m2_2 unknownFields) {
        return mergeUnknownFields_2(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields_2(
          final m2_2 unknownFields) {
        return super.mergeUnknownFields_2(unknownFields);
      }
    }

    private static final SigningInput DEFAULT_INSTANCE;
    static {
      // Built once at class initialisation with all defaults. newBuilder, toBuilder,
      // getDefaultInstance, mergeFrom's early return and the per-field clear methods all rely on
      // this single shared object.
      DEFAULT_INSTANCE = new SigningInput();
    }

    public static SigningInput getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Shared parser whose parsePartialFrom runs the private parsing constructor; the parseFrom
     * overloads and Builder.mergeFrom_12 end up here.
     */
    private static final com.google.protobuf.u1_2<SigningInput>
        PARSER = new com.google.protobuf.c_2<SigningInput>() {
      @Override
      public SigningInput parsePartialFrom(
          n_2 input,
          y_2 extensionRegistry)
          throws InvalidProtocolBufferException {
        return new SigningInput(input, extensionRegistry);
      }
    };

    /**
     * parser() and getParserForType expose the same PARSER instance.
     */
    public static com.google.protobuf.u1_2<SigningInput> parser() {
      return PARSER;
    }

    @Override
    public com.google.protobuf.u1_2<SigningInput> getParserForType() {
      return PARSER;
    }

    @Override
    public SigningInput getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

    @Override
    public g1_2 getDefaultInstanceForType_2() {
      return getDefaultInstanceForType();
    }

  }

  /**
   * Read-only view shared by SigningOutput and its Builder over four byte fields: encoded, v, r
   * and s.
   */
  public interface SigningOutputOrBuilder extends
      j1_2 {

    /**
     * @return The encoded.
     */
    m_2 getEncoded();

    /**
     * @return The v.
     */
    m_2 getV();

    /**
     * @return The r.
     */
    m_2 getR();

    /**
     * @return The s.
     */
    m_2 getS();
  }
  /**
   * Protobuf type {@code TW.Ethereum.Proto.SigningOutput}
   */
  public  static final class SigningOutput extends
      k0_2 implements
      SigningOutputOrBuilder {
  private static final long serialVersionUID = 0L;
    // Use SigningOutput.newBuilder() to construct.
    private SigningOutput(k0_2.b_2<?> builder) {
      super(builder);
    }
    /**
     * Sets all four fields to m_2.n; the parsing constructor calls this first, so fields missing
     * from the input keep that value.
     */
    private SigningOutput() {
      encoded_ = com.google.protobuf.m_2.n;
      v_ = com.google.protobuf.m_2.n;
      r_ = com.google.protobuf.m_2.n;
      s_ = com.google.protobuf.m_2.n;
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        k0_2.g_2 unused) {
      return new SigningOutput();
    }

    @Override
    public final m2_2
    getUnknownFields() {
      return unknownFields;
    }
    /**
     * Uses the same loop as SigningInput's parser over four tags: 10, 18, 26 and 34 are fields 1
     * to 4 with wire type 2, so field 3 gives (3 << 3) | 2 = 26 for r. Unlisted tags go to
     * unknownFields, and parseUnknownField returning false stops the reading.
     */
    private SigningOutput(
        n_2 input,
        y_2 extensionRegistry)
        throws InvalidProtocolBufferException {
      this();
      Objects.requireNonNull(extensionRegistry);
      m2_2.b_2 unknownFields =
          m2_2.g();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.J();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {

              encoded_ = input.q();
              break;
            }
            case 18: {

              v_ = input.q();
              break;
            }
            case 26: {

              r_ = input.q();
              break;
            }
            case 34: {

              s_ = input.q();
              break;
            }
            default: {
              if (!parseUnknownField(
                  input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Errors pass through e.j(this) or are wrapped as InvalidProtocolBufferException, and the
        // finally block still assigns unknownFields, as in SigningInput.
        throw e.j(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e).j(this);
      } finally {
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.b_2
        getDescriptor() {
      return Ethereum.internal_static_TW_Ethereum_Proto_SigningOutput_descriptor;
    }

    @Override
    protected k0_2.f_2
        internalGetFieldAccessorTable() {
      return Ethereum.internal_static_TW_Ethereum_Proto_SigningOutput_fieldAccessorTable
          .e(
              SigningOutput.class, Builder.class);
    }

    /**
     * Field numbers 1 to 4 for encoded, v, r and s, mixed into hashCode in this order.
     */
    public static final int ENCODED_FIELD_NUMBER = 1;
    private com.google.protobuf.m_2 encoded_;
    /**
     * @return The encoded.
     */
    public com.google.protobuf.m_2 getEncoded() {
      return encoded_;
    }

    public static final int V_FIELD_NUMBER = 2;
    private com.google.protobuf.m_2 v_;
    /**
     * @return The v.
     */
    public com.google.protobuf.m_2 getV() {
      return v_;
    }

    public static final int R_FIELD_NUMBER = 3;
    private com.google.protobuf.m_2 r_;
    /**
     * @return The r.
     */
    public com.google.protobuf.m_2 getR() {
      return r_;
    }

    public static final int S_FIELD_NUMBER = 4;
    private com.google.protobuf.m_2 s_;
    /**
     * @return The s.
     */
    public com.google.protobuf.m_2 getS() {
      return s_;
    }

    /**
     * Uses the same memo scheme as SigningInput: -1 means unknown, and the only value ever stored
     * is 1, so isInitialized returns true.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Writes encoded, v, r and s in that order, each only when non-empty, followed by the
      // unknown fields; getSerializedSize applies the same tests, so its cached total matches.
      if (!encoded_.isEmpty()) {
        output.q0(1, encoded_);
      }
      if (!v_.isEmpty()) {
        output.q0(2, v_);
      }
      if (!r_.isEmpty()) {
        output.q0(3, r_);
      }
      if (!s_.isEmpty()) {
        output.q0(4, s_);
      }
      unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // Returns the cached total when memoizedSize is not -1; otherwise it sums the four field
      // sizes and the unknown fields and caches the result.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (!encoded_.isEmpty()) {
        size += CodedOutputStream
          .h(1, encoded_);
      }
      if (!v_.isEmpty()) {
        size += CodedOutputStream
          .h(2, v_);
      }
      if (!r_.isEmpty()) {
        size += CodedOutputStream
          .h(3, r_);
      }
      if (!s_.isEmpty()) {
        size += CodedOutputStream
          .h(4, s_);
      }
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      // Other types go to super.equals; a SigningOutput matches only when all four fields and the
      // unknown fields are equal.
      if (!(obj instanceof SigningOutput)) {
        return super.equals(obj);
      }
      SigningOutput other = (SigningOutput) obj;

      if (!getEncoded()
          .equals(other.getEncoded())) return false;
      if (!getV()
          .equals(other.getV())) return false;
      if (!getR()
          .equals(other.getR())) return false;
      if (!getS()
          .equals(other.getS())) return false;
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Mixes values as SigningInput.hashCode does: 41, then ×19 plus the descriptor hash, then
      // for each field ×37 plus its number and ×53 plus its value's hash, closed by ×29 plus the
      // unknown fields. A zero result is not cached, since 0 marks an empty cache.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + ENCODED_FIELD_NUMBER;
      hash = (53 * hash) + getEncoded().hashCode();
      hash = (37 * hash) + V_FIELD_NUMBER;
      hash = (53 * hash) + getV().hashCode();
      hash = (37 * hash) + R_FIELD_NUMBER;
      hash = (53 * hash) + getR().hashCode();
      hash = (37 * hash) + S_FIELD_NUMBER;
      hash = (53 * hash) + getS().hashCode();
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static SigningOutput parseFrom(
        java.nio.ByteBuffer data)
        throws InvalidProtocolBufferException {
      // Parsing entry points mirror SigningInput's: buffer, m_2 and byte[] inputs go straight to
      // PARSER, and stream and n_2 inputs use the k0_2 helpers.
      return PARSER.parseFrom(data);
    }
    public static SigningOutput parseFrom(
        java.nio.ByteBuffer data,
        y_2 extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SigningOutput parseFrom(
        m_2 data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SigningOutput parseFrom(
        m_2 data,
        y_2 extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SigningOutput parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SigningOutput parseFrom(
        byte[] data,
        y_2 extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SigningOutput parseFrom(InputStream input)
        throws IOException {
      return k0_2
          .parseWithIOException(PARSER, input);
    }
    public static SigningOutput parseFrom(
        InputStream input,
        y_2 extensionRegistry)
        throws IOException {
      return k0_2
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static SigningOutput parseDelimitedFrom(InputStream input)
        throws IOException {
      return k0_2
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static SigningOutput parseDelimitedFrom(
        InputStream input,
        y_2 extensionRegistry)
        throws IOException {
      return k0_2
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static SigningOutput parseFrom(
        n_2 input)
        throws IOException {
      return k0_2
          .parseWithIOException(PARSER, input);
    }
    public static SigningOutput parseFrom(
        n_2 input,
        y_2 extensionRegistry)
        throws IOException {
      return k0_2
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // Returns a fresh Builder with no merge, because the default instance takes the plain branch
      // of toBuilder.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(SigningOutput prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        k0_2.c_2 parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code TW.Ethereum.Proto.SigningOutput}
     */
    public static final class Builder extends
        k0_2.b_2<
          Builder> implements
        SigningOutputOrBuilder {
      public static final Descriptors.b_2
          getDescriptor() {
        return Ethereum.internal_static_TW_Ethereum_Proto_SigningOutput_descriptor;
      }

      @Override
      protected k0_2.f_2
          internalGetFieldAccessorTable() {
        return Ethereum.internal_static_TW_Ethereum_Proto_SigningOutput_fieldAccessorTable
            .e(
                SigningOutput.class, Builder.class);
      }

      // Construct using SigningOutput.newBuilder()
      private Builder() {
        // Mutable counterpart of SigningOutput with its own four fields, starting at m_2.n;
        // setters reject null and call onChanged.
        maybeForceBuilderInitialization();
      }

      private Builder(
          k0_2.c_2 parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (k0_2
                .alwaysUseFieldBuilders) {
        }
      }
      @Override
      public d1_2.a_2 clear() {
        return clear_3();
      }

      @Override
      public g1_2.a_2 clear_2() {
        return clear_3();
      }

      @Override
      public Builder clear_3() {
        // Resets the superclass state and then sets all four fields back to m_2.n.
        super.clear_3();
        encoded_ = com.google.protobuf.m_2.n;

        v_ = com.google.protobuf.m_2.n;

        r_ = com.google.protobuf.m_2.n;

        s_ = com.google.protobuf.m_2.n;

        return this;
      }

      @Override
      public Descriptors.b_2
          getDescriptorForType() {
        return Ethereum.internal_static_TW_Ethereum_Proto_SigningOutput_descriptor;
      }

      @Override
      public SigningOutput getDefaultInstanceForType() {
        return SigningOutput.getDefaultInstance();
      }

      @Override
      public g1_2 getDefaultInstanceForType_2() {
        return getDefaultInstanceForType();
      }

      @Override
      public SigningOutput build() {
        // The uninitialised branch is not reached, because SigningOutput.isInitialized returns
        // true on every path.
        SigningOutput result = buildPartial();
        if (!result.isInitialized()) {
          throw com.google.protobuf.a_2.a_3
              .newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public SigningOutput buildPartial() {
        // Assigns the four field references to the new message and then calls onBuilt.
        SigningOutput result = new SigningOutput(this);
        result.encoded_ = encoded_;
        result.v_ = v_;
        result.r_ = r_;
        result.s_ = s_;
        onBuilt();
        return result;
      }

      @Override
      public d1_2.a_2 clone() {
        return clone_4();
      }
      @Override
      public com.google.protobuf.b_2.a_2 clone_2() {
        return clone_4();
      }
      @Override
      public g1_2.a_2 clone_3() {
        return clone_4();
      }
      @Override
      public Builder clone_4() {
        return super.clone_4();
      }
      @Override
      public Builder setField(
          Descriptors.f_2 field,
          Object value) {
        return super.setField(field, value);
      }
      @Override
      public Builder clearField(
          Descriptors.f_2 field) {
        return super.clearField(field);
      }
      @Override
      public d1_2.a_2 clearOneof(
          Descriptors.j_2 oneof) {
        return clearOneof_2(oneof);
      }
      @Override
      public Builder clearOneof_2(
          Descriptors.j_2 oneof) {
        return super.clearOneof_2(oneof);
      }
      @Override
      public d1_2.a_2 setRepeatedField(
          Descriptors.f_2 field,
          int index, Object value) {
        return setRepeatedField_2(field, index, value);
      }
      @Override
      public Builder setRepeatedField_2(
          Descriptors.f_2 field,
          int index, Object value) {
        return super.setRepeatedField_2(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          Descriptors.f_2 field,
          Object value) {
        return super.addRepeatedField(field, value);
      }
      @Override
      public Builder mergeFrom(d1_2 other) {
        // A SigningOutput gets the typed merge below; anything else uses the superclass merge.
        if (other instanceof SigningOutput) {
          return mergeFrom((SigningOutput)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(SigningOutput other) {
        // Merging the default instance changes nothing. Otherwise each field that is not the m_2.n
        // object by reference replaces this Builder's value, and the unknown fields merge
        // afterwards.
        if (other == SigningOutput.getDefaultInstance()) return this;
        if (other.getEncoded() != com.google.protobuf.m_2.n) {
          setEncoded(other.getEncoded());
        }
        if (other.getV() != com.google.protobuf.m_2.n) {
          setV(other.getV());
        }
        if (other.getR() != com.google.protobuf.m_2.n) {
          setR(other.getR());
        }
        if (other.getS() != com.google.protobuf.m_2.n) {
          setS(other.getS());
        }
        mergeUnknownFields_2(other.unknownFields);
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        return true;
      }

      @Override
      public d1_2.a_2 mergeFrom(
          n_2 input,
          y_2 extensionRegistry)
          throws IOException {
        return mergeFrom_12(input, extensionRegistry);
      }

      @Override
      public com.google.protobuf.b_2.a_2 mergeFrom_8(
          n_2 input,
          y_2 extensionRegistry)
          throws IOException {
        return mergeFrom_12(input, extensionRegistry);
      }

      @Override
      public Builder mergeFrom_12(
          n_2 input,
          y_2 extensionRegistry)
          throws IOException {
        // Parses with PARSER and merges the result. On failure the object from e.a(), if non-null,
        // is merged in the finally block before e.m() is thrown.
        SigningOutput parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (SigningOutput) e.a();
          throw e.m();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }

      private m_2 encoded_ = com.google.protobuf.m_2.n;
      /**
       * @return The encoded.
       */
      public com.google.protobuf.m_2 getEncoded() {
        return encoded_;
      }
      /**
       * @param value The encoded to set.
       * @return This builder for chaining.
       */
      public Builder setEncoded(com.google.protobuf.m_2 value) {
        // Null throws NullPointerException; any other value replaces the field and onChanged is
        // called. setV, setR and setS follow the same rule.
        if (value == null) { throw new NullPointerException(); }
        
        encoded_ = value;
        onChanged();
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearEncoded() {
        
        // Each clear method restores the default instance's value for its field, which is m_2.n.
        encoded_ = getDefaultInstance().getEncoded();
        onChanged();
        return this;
      }

      private m_2 v_ = com.google.protobuf.m_2.n;
      /**
       * @return The v.
       */
      public com.google.protobuf.m_2 getV() {
        return v_;
      }
      /**
       * @param value The v to set.
       * @return This builder for chaining.
       */
      public Builder setV(com.google.protobuf.m_2 value) {
        if (value == null) { throw new NullPointerException(); }
        
        v_ = value;
        onChanged();
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearV() {
        
        v_ = getDefaultInstance().getV();
        onChanged();
        return this;
      }

      private m_2 r_ = com.google.protobuf.m_2.n;
      /**
       * @return The r.
       */
      public com.google.protobuf.m_2 getR() {
        return r_;
      }
      /**
       * @param value The r to set.
       * @return This builder for chaining.
       */
      public Builder setR(com.google.protobuf.m_2 value) {
        if (value == null) { throw new NullPointerException(); }
        
        r_ = value;
        onChanged();
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearR() {
        
        r_ = getDefaultInstance().getR();
        onChanged();
        return this;
      }

      private m_2 s_ = com.google.protobuf.m_2.n;
      /**
       * @return The s.
       */
      public com.google.protobuf.m_2 getS() {
        return s_;
      }
      /**
       * @param value The s to set.
       * @return This builder for chaining.
       */
      public Builder setS(com.google.protobuf.m_2 value) {
        if (value == null) { throw new NullPointerException(); }
        
        s_ = value;
        onChanged();
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearS() {
        
        s_ = getDefaultInstance().getS();
        onChanged();
        return this;
      }
      @Override
      public final Builder setUnknownFields(
          final m2_2 unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public d1_2.a_2 mergeUnknownFields(
          final m2_2 unknownFields) {
        return mergeUnknownFields_2(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields_2(
          final m2_2 unknownFields) {
        return super.mergeUnknownFields_2(unknownFields);
      }
    }

    private static final SigningOutput DEFAULT_INSTANCE;
    static {
      // Single shared all-defaults SigningOutput used by newBuilder, the plain branch of
      // toBuilder, mergeFrom's early return and the per-field clear methods.
      DEFAULT_INSTANCE = new SigningOutput();
    }

    public static SigningOutput getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Each parse path for SigningOutput goes through this parser, which runs the private parsing
     * constructor.
     */
    private static final com.google.protobuf.u1_2<SigningOutput>
        PARSER = new com.google.protobuf.c_2<SigningOutput>() {
      @Override
      public SigningOutput parsePartialFrom(
          n_2 input,
          y_2 extensionRegistry)
          throws InvalidProtocolBufferException {
        return new SigningOutput(input, extensionRegistry);
      }
    };

    public static com.google.protobuf.u1_2<SigningOutput> parser() {
      return PARSER;
    }

    @Override
    public com.google.protobuf.u1_2<SigningOutput> getParserForType() {
      return PARSER;
    }

    @Override
    public SigningOutput getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

    @Override
    public g1_2 getDefaultInstanceForType_2() {
      return getDefaultInstanceForType();
    }

  }

  /**
   * Per-message descriptors and field accessor tables. They are assigned only in the static block
   * below, and each message's getDescriptor and internalGetFieldAccessorTable read them.
   */
  private static final Descriptors.b_2
    internal_static_TW_Ethereum_Proto_SigningInput_descriptor;
  private static final 
    k0_2.f_2
      internal_static_TW_Ethereum_Proto_SigningInput_fieldAccessorTable;
  private static final Descriptors.b_2
    internal_static_TW_Ethereum_Proto_SigningOutput_descriptor;
  private static final 
    k0_2.f_2
      internal_static_TW_Ethereum_Proto_SigningOutput_fieldAccessorTable;

  /**
   * Returns the file-level descriptor that the static block assigns.
   */
  public static Descriptors.g_2
      getDescriptor() {
    return descriptor;
  }
  private static  Descriptors.g_2
      descriptor;
  static {
    String[] descriptorData = {
      ""
    };
    // The static block runs once when Ethereum is initialised. descriptor must be assigned before
    // the lookups that follow, since they read it back through getDescriptor().
    descriptor = Descriptors.g_2
      .t(descriptorData, new Descriptors.g_2[] {
        });
    // Entries are picked by position: index 0 becomes SigningInput's descriptor and index 1
    // SigningOutput's, so the two must stay in that order.
    internal_static_TW_Ethereum_Proto_SigningInput_descriptor =
      getDescriptor().o().get(0);
    // The accessor table pairs SigningInput's descriptor with its field names in field-number
    // order, ChainId (1) through PrivateKey (8), matching the FIELD_NUMBER constants.
    internal_static_TW_Ethereum_Proto_SigningInput_fieldAccessorTable = new
      k0_2.f_2(
        internal_static_TW_Ethereum_Proto_SigningInput_descriptor,
        new String[] { "ChainId", "Nonce", "GasPrice", "GasLimit", "ToAddress", "Amount", "Payload", "PrivateKey", });
    internal_static_TW_Ethereum_Proto_SigningOutput_descriptor =
      getDescriptor().o().get(1);
    internal_static_TW_Ethereum_Proto_SigningOutput_fieldAccessorTable = new
      k0_2.f_2(
        internal_static_TW_Ethereum_Proto_SigningOutput_descriptor,
        new String[] { "", "", "", "", });
  }
}
