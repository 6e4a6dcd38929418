/*
 * Defines three protobuf message types, each an immutable message class paired with a mutable
 * Builder: a payment with an address, fee, amount and round range; a signing input that carries
 * identifying strings and byte fields plus a oneof that can hold that payment; and an output
 * holding one byte field. Messages are read through each type's static PARSER, which runs a
 * private constructor that consumes tags from an input stream, and written through writeTo, which
 * skips every field still at its default. Builders copy their fields into a new message in
 * buildPartial and can merge other messages or raw input into themselves. The outer class's static
 * block builds the file and message descriptors by position; every descriptor and reflection
 * lookup in the nested types depends on that block having run.
 */
package wallet.core.jni.proto;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.d1_2;
import com.google.protobuf.g1_2;
import com.google.protobuf.g2_2;
import com.google.protobuf.j1_2;
import com.google.protobuf.k0_2;
import com.google.protobuf.m0_2;
import com.google.protobuf.m2_2;
import com.google.protobuf.m_2;
import com.google.protobuf.n_2;
import com.google.protobuf.u1_2;
import com.google.protobuf.w_2;
import com.google.protobuf.y_2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holder that cannot be instantiated: the private constructor leaves only the nested message types
 * and the static descriptor state set up by the static block at the end, which the nested
 * getDescriptor and internalGetFieldAccessorTable methods read.
 */
public final class Algorand {
  private Algorand() {}

  public static void registerAllExtensions(y_2 registry) {
  }

  /**
   * Narrows the registry to y_2 and forwards to the other overload, so both entry points behave
   * identically.
   */
  public static void registerAllExtensions(w_2 registry) {
    registerAllExtensions(
        (y_2) registry);
  }
  /**
   * Read-only view shared by TransactionPay and its Builder, so code that only reads the five
   * payment fields can accept either the finished message or a builder still being filled in.
   */
  public interface TransactionPayOrBuilder extends

      j1_2 {

    List<String> findInitializationErrors();

    @Override
    Map<Descriptors.f_2, Object> getAllFields();

    @Override
    d1_2 getDefaultInstanceForType();

    @Override
    g1_2 getDefaultInstanceForType_2();

    @Override
    Descriptors.b_2 getDescriptorForType();

    @Override
    Object getField(Descriptors.f_2 field);

    String getInitializationErrorString();

    Descriptors.f_2 getOneofFieldDescriptor(Descriptors.j_2 oneof);

    Object getRepeatedField(Descriptors.f_2 field, int index);

    int getRepeatedFieldCount(Descriptors.f_2 field);

    @Override
    m2_2 getUnknownFields();

    @Override
    boolean hasField(Descriptors.f_2 field);

    boolean hasOneof(Descriptors.j_2 oneof);

    @Override
    boolean isInitialized();

    /**
     * The address is exposed twice: as text here and as its byte form in getToAddressBytes; both
     * read the same stored value, converting it on demand.
     */
    String getToAddress();

    m_2 getToAddressBytes();

    long getFee();

    long getAmount();

    long getFirstRound();

    long getLastRound();
  }

  /**
   * Immutable payment message with five scalar fields numbered 1 to 5. Every field has a default
   * (empty text or 0), and a field at its default is never written by writeTo, so a message with
   * nothing set serializes to just its unknown fields.
   */
  public static final class TransactionPay extends

      k0_2 implements

      TransactionPayOrBuilder {
    private static final long serialVersionUID = 0L;

    /**
     * Used by Builder.buildPartial, which then copies the builder's field values into the new
     * instance.
     */
    private TransactionPay(k0_2.b_2<?> builder) {
      super(builder);
    }
    /**
     * Sets every field to its default. DEFAULT_INSTANCE, newInstance and the parsing constructor
     * all start from here, so a parsed message keeps defaults for any field absent from the input.
     */
    private TransactionPay() {
      toAddress_ = "";
      fee_ = 0L;
      amount_ = 0L;
      firstRound_ = 0L;
      lastRound_ = 0L;
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            k0_2.g_2 unused) {
      return new TransactionPay();
    }

    @Override
    public final m2_2
    getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Parses one message from the stream: it reads tags until tag 0 or until parseUnknownField
     * returns false, storing each recognized value into its field. The registry is checked for
     * null before anything is read, so a null registry throws NullPointerException without
     * consuming input.
     */
    private TransactionPay(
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
          // A protobuf tag is the field number shifted left by three bits, combined with the wire
          // type, so each case below identifies both the field and its encoding; tag 0 means the
          // input has ended.
          int tag = input.J();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Tag 10 is field 1 with wire type 2 (length-delimited). If the field occurs more than
            // once, each occurrence overwrites the last, so the final value wins.
            case 10: {
              String s = input.I();

              toAddress_ = s;
              break;
            }
            // Tags 16, 24, 32 and 40 are fields 2 to 5 with wire type 0 (varint); for example 40
            // is 5 shifted left by three, plus 0. As with the address, a repeated occurrence
            // replaces the earlier value.
            case 16: {

              fee_ = input.L();
              break;
            }
            case 24: {

              amount_ = input.L();
              break;
            }
            case 32: {

              firstRound_ = input.L();
              break;
            }
            case 40: {

              lastRound_ = input.L();
              break;
            }
            // Any tag not listed, including a known field number arriving with a different wire
            // type, goes to parseUnknownField, which keeps it in the unknownFields builder so it
            // can be written out again; a false return stops the loop.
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
        throw e.j(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e).j(this);
      } finally {
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.b_2
        getDescriptor() {
      return Algorand.internal_static_TW_Algorand_Proto_TransactionPay_descriptor;
    }

    @Override
    protected k0_2.f_2
        internalGetFieldAccessorTable() {
      return Algorand.internal_static_TW_Algorand_Proto_TransactionPay_fieldAccessorTable
          .e(
              TransactionPay.class, Builder.class);
    }

    /**
     * Field number constants; hashCode mixes them in so that equal values in different fields hash
     * differently.
     */
    public static final int TO_ADDRESS_FIELD_NUMBER = 1;
    /**
     * Holds either a String or the byte form of the address. Each getter converts to the form it
     * returns and stores that back, so repeated calls of the same getter reuse the cached
     * conversion; volatile makes that stored replacement visible to other threads reading the same
     * message.
     */
    private volatile Object toAddress_;

    /**
     * Returns the text form; if the field currently holds bytes they are converted and the result
     * replaces the stored value.
     */
    @Override
    public String getToAddress() {
      Object ref = toAddress_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        m_2 bs =
            (m_2) ref;
        String s = bs.P();
        toAddress_ = s;
        return s;
      }
    }

    /**
     * Returns the byte form, converting and caching it if the text form is stored. writeTo and
     * getSerializedSize call this for the emptiness test, so serializing leaves the field in byte
     * form.
     */
    @Override
    public m_2
        getToAddressBytes() {
      Object ref = toAddress_;
      if (ref instanceof String) {
        m_2 b =
            m_2.s(
                (String) ref);
        toAddress_ = b;
        return b;
      } else {
        return (m_2) ref;
      }
    }

    public static final int FEE_FIELD_NUMBER = 2;
    private long fee_;

    @Override
    public long getFee() {
      return fee_;
    }

    public static final int AMOUNT_FIELD_NUMBER = 3;
    private long amount_;

    @Override
    public long getAmount() {
      return amount_;
    }

    public static final int FIRST_ROUND_FIELD_NUMBER = 4;
    private long firstRound_;

    @Override
    public long getFirstRound() {
      return firstRound_;
    }

    public static final int LAST_ROUND_FIELD_NUMBER = 5;
    private long lastRound_;

    @Override
    public long getLastRound() {
      return lastRound_;
    }

    /**
     * Cached result of isInitialized: -1 means not yet computed and 1 means true. Nothing in this
     * class sets it to 0, so the method always returns true; the message has no required fields.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) {
        return true;
      }
      if (isInitialized == 0) {
        return false;
      }

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes fields in ascending field-number order, skipping any at its default, then appends the
     * unknown fields collected during parsing. A fee of 0 is therefore indistinguishable on the
     * wire from a fee that was never set.
     */
    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      if (!getToAddressBytes().isEmpty()) {
        k0_2.writeString(output, 1, toAddress_);
      }
      if (fee_ != 0L) {
        output.d1(2, fee_);
      }
      if (amount_ != 0L) {
        output.d1(3, amount_);
      }
      if (firstRound_ != 0L) {
        output.d1(4, firstRound_);
      }
      if (lastRound_ != 0L) {
        output.d1(5, lastRound_);
      }
      unknownFields.writeTo(output);
    }

    /**
     * Computes and caches the encoded length; memoizedSize of -1 means not yet computed, and the
     * cache stays valid because the message cannot change after construction. For example, a
     * message whose only non-default field is firstRound = 1000 takes one tag byte (32) plus two
     * varint bytes, since 1000 splits into the 7-bit groups 104 and 7, giving 3 bytes before
     * unknown fields.
     */
    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) {
        return size;
      }

      size = 0;
      if (!getToAddressBytes().isEmpty()) {
        size += k0_2.computeStringSize(1, toAddress_);
      }
      if (fee_ != 0L) {
        size += CodedOutputStream
          .a0(2, fee_);
      }
      if (amount_ != 0L) {
        size += CodedOutputStream
          .a0(3, amount_);
      }
      if (firstRound_ != 0L) {
        size += CodedOutputStream
          .a0(4, firstRound_);
      }
      if (lastRound_ != 0L) {
        size += CodedOutputStream
          .a0(5, lastRound_);
      }
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    /**
     * Compares field by field, using the text form of the address so that an instance holding the
     * String and one holding bytes compare equal; unknown fields take part too. Objects of other
     * types are handed to the superclass comparison.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof TransactionPay)) {
        return super.equals(obj);
      }
      TransactionPay other = (TransactionPay) obj;

      if (!getToAddress()
          .equals(other.getToAddress())) return false;
      if (getFee()
          != other.getFee()) return false;
      if (getAmount()
          != other.getAmount()) return false;
      if (getFirstRound()
          != other.getFirstRound()) return false;
      if (getLastRound()
          != other.getLastRound()) return false;
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    /**
     * Cached in memoizedHashCode, where 0 means not computed, so a hash that happens to come out
     * as 0 is recomputed on each call. The value starts at 41, takes the descriptor's hash scaled
     * by 19, then for each field adds 37 times the running value plus the field number and 53
     * times that plus the field's value (longs pass through m0_2.h first), ending with the unknown
     * fields scaled by 29. It uses the same fields as equals, so equal messages hash equally.
     */
    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + TO_ADDRESS_FIELD_NUMBER;
      hash = (53 * hash) + getToAddress().hashCode();
      hash = (37 * hash) + FEE_FIELD_NUMBER;
      hash = (53 * hash) + m0_2.h(
          getFee());
      hash = (37 * hash) + AMOUNT_FIELD_NUMBER;
      hash = (53 * hash) + m0_2.h(
          getAmount());
      hash = (37 * hash) + FIRST_ROUND_FIELD_NUMBER;
      hash = (53 * hash) + m0_2.h(
          getFirstRound());
      hash = (37 * hash) + LAST_ROUND_FIELD_NUMBER;
      hash = (53 * hash) + m0_2.h(
          getLastRound());
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * All parseFrom and parseDelimitedFrom overloads go through PARSER; the in-memory sources
     * declare only InvalidProtocolBufferException, while the stream overloads go through
     * parseWithIOException so that read failures reach the caller as IOException.
     */
    public static TransactionPay parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static TransactionPay parseFrom(
        ByteBuffer data,
        y_2 extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static TransactionPay parseFrom(m_2 data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static TransactionPay parseFrom(
        m_2 data,
        y_2 extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static TransactionPay parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static TransactionPay parseFrom(
        byte[] data,
        y_2 extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static TransactionPay parseFrom(InputStream input)
        throws IOException {
      return k0_2
          .parseWithIOException(PARSER, input);
    }
    public static TransactionPay parseFrom(
        InputStream input,
        y_2 extensionRegistry)
        throws IOException {
      return k0_2
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a length prefix and then exactly that many bytes as one message, which lets several
     * messages share one stream.
     */
    public static TransactionPay parseDelimitedFrom(InputStream input)
        throws IOException {
      return k0_2
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static TransactionPay parseDelimitedFrom(
        InputStream input,
        y_2 extensionRegistry)
        throws IOException {
      return k0_2
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static TransactionPay parseFrom(
        n_2 input)
        throws IOException {
      return k0_2
          .parseWithIOException(PARSER, input);
    }
    public static TransactionPay parseFrom(
        n_2 input,
        y_2 extensionRegistry)
        throws IOException {
      return k0_2
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Every route to a new builder starts from DEFAULT_INSTANCE; newBuilder(prototype) then copies
     * the prototype's non-default fields into it.
     */
    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(TransactionPay prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    /**
     * The default instance gets a fresh builder directly; merging it would change nothing anyway,
     * because mergeFrom returns at once when given the default instance.
     */
    @Override
    public Builder toBuilder() {
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * Used when this message is edited as a nested part of another builder; the parent is passed
     * to the superclass so that changes here can be reported to it.
     */
    @Override
    protected Builder newBuilderForType(
        k0_2.c_2 parent) {
      Builder builder = new Builder(parent);
      return builder;
    }

    /**
     * Mutable counterpart of TransactionPay. Its fields mirror the message's, each setter and
     * clearer calls onChanged, and build or buildPartial copies the current values into a new
     * immutable message, leaving the builder usable afterwards.
     */
    public static final class Builder extends
        k0_2.b_2<
          Builder> implements

        TransactionPayOrBuilder {
      public static final Descriptors.b_2
          getDescriptor() {
        return Algorand.internal_static_TW_Algorand_Proto_TransactionPay_descriptor;
      }

      @Override
      protected k0_2.f_2
          internalGetFieldAccessorTable() {
        return Algorand.internal_static_TW_Algorand_Proto_TransactionPay_fieldAccessorTable
            .e(
                TransactionPay.class, Builder.class);
      }

      private Builder() {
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
      /**
       * Resets every field to the message defaults after the superclass clear, and returns the
       * same builder for chaining.
       */
      @Override
      public Builder clear_3() {
        super.clear_3();
        toAddress_ = "";

        fee_ = 0L;

        amount_ = 0L;

        firstRound_ = 0L;

        lastRound_ = 0L;

        return this;
      }

      /**
       * These overloads exist only because the library interfaces declare different return types;
       * each funnels into clear_3.
       */
      @Override
      public d1_2.a_2 clear() {
        return clear_3();
      }

      @Override
      public g1_2.a_2 clear_2() {
        return clear_3();
      }

      @Override
      public Descriptors.b_2
          getDescriptorForType() {
        return Algorand.internal_static_TW_Algorand_Proto_TransactionPay_descriptor;
      }

      @Override
      public TransactionPay getDefaultInstanceForType() {
        return TransactionPay.getDefaultInstance();
      }

      @Override
      public g1_2 getDefaultInstanceForType_2() {
        return getDefaultInstanceForType();
      }

      /**
       * Since isInitialized always returns true for this type, the exception branch is never taken
       * and build behaves like buildPartial.
       */
      @Override
      public TransactionPay build() {
        TransactionPay result = buildPartial();
        if (!result.isInitialized()) {
          throw com.google.protobuf.a_2.a_3
              .newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies each field reference or value into a new message; later setter calls on the builder
       * replace the builder's own fields and do not reach the returned message.
       */
      @Override
      public TransactionPay buildPartial() {
        TransactionPay result = new TransactionPay(this);
        result.toAddress_ = toAddress_;
        result.fee_ = fee_;
        result.amount_ = amount_;
        result.firstRound_ = firstRound_;
        result.lastRound_ = lastRound_;
        onBuilt();
        return result;
      }
      /**
       * All clone overloads return the result of clone_4, which delegates to the superclass; the
       * variants differ only in the declared return type.
       */
      @Override
      public Builder clone_4() {
        return super.clone_4();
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

      /**
       * Reflective setters and clearers work through the superclass using the field accessor
       * table, so they reach the same fields as the typed setters.
       */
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
      public Builder clearOneof_2(
          Descriptors.j_2 oneof) {
        return super.clearOneof_2(oneof);
      }

      @Override
      public d1_2.a_2 clearOneof(
          Descriptors.j_2 oneof) {
        return clearOneof_2(oneof);
      }

      @Override
      public Builder setRepeatedField_2(
          Descriptors.f_2 field,
          int index, Object value) {
        return super.setRepeatedField_2(field, index, value);
      }

      @Override
      public d1_2.a_2 setRepeatedField(
          Descriptors.f_2 field,
          int index, Object value) {
        return setRepeatedField_2(field, index, value);
      }

      @Override
      public Builder addRepeatedField(
          Descriptors.f_2 field,
          Object value) {
        return super.addRepeatedField(field, value);
      }

      @Override
      public final Builder setUnknownFields(
          m2_2 unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields_2(
          m2_2 unknownFields) {
        return super.mergeUnknownFields_2(unknownFields);
      }

      @Override
      public d1_2.a_2 mergeUnknownFields(
          m2_2 unknownFields) {
        return mergeUnknownFields_2(unknownFields);
      }

      /**
       * Fast path for a TransactionPay; any other message type is merged reflectively by the
       * superclass.
       */
      @Override
      public Builder mergeFrom(d1_2 other) {
        if (other instanceof TransactionPay) {
          return mergeFrom((TransactionPay)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Copies only fields that are non-default in other, so zero or empty values there never
       * overwrite values here. For example, if this builder holds fee 5 and other has fee 0 and
       * amount 7, the result has fee 5 and amount 7. Unknown fields from other are appended.
       */
      public Builder mergeFrom(TransactionPay other) {
        if (other == TransactionPay.getDefaultInstance()) return this;
        // Copies the stored form (String or bytes) as is, with no conversion.
        if (!other.getToAddress().isEmpty()) {
          toAddress_ = other.toAddress_;
          onChanged();
        }
        if (other.getFee() != 0L) {
          setFee(other.getFee());
        }
        if (other.getAmount() != 0L) {
          setAmount(other.getAmount());
        }
        if (other.getFirstRound() != 0L) {
          setFirstRound(other.getFirstRound());
        }
        if (other.getLastRound() != 0L) {
          setLastRound(other.getLastRound());
        }
        this.mergeUnknownFields_2(other.unknownFields);
        onChanged();
        return this;
      }

      /**
       * No required fields, so a builder is always ready to build.
       */
      @Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Parses a whole message from the input and merges it into this builder. If parsing fails,
       * the message the exception yields, when not null, is still merged in the finally block
       * before the exception propagates, so fields read before the failure can end up in the
       * builder.
       */
      @Override
      public Builder mergeFrom_12(
          n_2 input,
          y_2 extensionRegistry)
          throws IOException {
        TransactionPay parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (TransactionPay) e.a();
          throw e.m();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }

      /**
       * Both overloads differ only in declared return type and forward to mergeFrom_12.
       */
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

      /**
       * Same String-or-bytes storage as the message field, with the same conversion-and-cache
       * behaviour in the two getters below.
       */
      private Object toAddress_ = "";

      @Override
      public String getToAddress() {
        Object ref = toAddress_;
        if (!(ref instanceof String)) {
          m_2 bs =
              (m_2) ref;
          String s = bs.P();
          toAddress_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }

      @Override
      public m_2
          getToAddressBytes() {
        Object ref = toAddress_;
        if (ref instanceof String) {
          m_2 b =
              m_2.s(
                  (String) ref);
          toAddress_ = b;
          return b;
        } else {
          return (m_2) ref;
        }
      }

      /**
       * Rejects null with NullPointerException; an empty string is accepted and equals the
       * default, so writeTo will omit it.
       */
      public Builder setToAddress(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  
        toAddress_ = value;
        onChanged();
        return this;
      }

      /**
       * Resets to the default instance's address, which is the empty text.
       */
      public Builder clearToAddress() {

        toAddress_ = getDefaultInstance().getToAddress();
        onChanged();
        return this;
      }

      /**
       * Rejects null, then checks that the bytes are valid UTF-8 before storing them, so
       * getToAddress can always decode the stored value.
       */
      public Builder setToAddressBytes(
          m_2 value) {
        if (value == null) {
    throw new NullPointerException();
  }
  checkByteStringIsUtf8(value);

        toAddress_ = value;
        onChanged();
        return this;
      }

      /**
       * Any long is accepted, including negative values; only 0 is treated as unset when the
       * message is written or merged.
       */
      private long fee_ ;

      @Override
      public long getFee() {
        return fee_;
      }

      /**
       * Stores the value and notifies any parent builder through onChanged; the same pattern is
       * used by the other scalar setters.
       */
      public Builder setFee(long value) {

        fee_ = value;
        onChanged();
        return this;
      }

      public Builder clearFee() {

        fee_ = 0L;
        onChanged();
        return this;
      }

      private long amount_ ;

      @Override
      public long getAmount() {
        return amount_;
      }

      public Builder setAmount(long value) {

        amount_ = value;
        onChanged();
        return this;
      }

      public Builder clearAmount() {

        amount_ = 0L;
        onChanged();
        return this;
      }

      private long firstRound_ ;

      @Override
      public long getFirstRound() {
        return firstRound_;
      }

      public Builder setFirstRound(long value) {

        firstRound_ = value;
        onChanged();
        return this;
      }

      public Builder clearFirstRound() {

        firstRound_ = 0L;
        onChanged();
        return this;
      }

      private long lastRound_ ;

      @Override
      public long getLastRound() {
        return lastRound_;
      }

      public Builder setLastRound(long value) {

        lastRound_ = value;
        onChanged();
        return this;
      }

      public Builder clearLastRound() {

        lastRound_ = 0L;
        onChanged();
        return this;
      }

    }

    /**
     * Shared all-default instance. toBuilder and the builder's mergeFrom compare against it by
     * identity, and getters of the containing message return it in place of an unset
     * TransactionPay.
     */
    private static final TransactionPay DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new TransactionPay();
    }

    public static TransactionPay getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * The only parser for this type; parsePartialFrom runs the stream constructor, and the
     * parseFrom helpers inherited from the superclass build on it.
     */
    private static final u1_2<TransactionPay>
        PARSER = new com.google.protobuf.c_2<TransactionPay>() {
      @Override
      public TransactionPay parsePartialFrom(
          n_2 input,
          y_2 extensionRegistry)
          throws InvalidProtocolBufferException {
        return new TransactionPay(input, extensionRegistry);
      }
    };

    /**
     * Exposed so other code can parse this type as a nested message, as SigningInput does for
     * field 10.
     */
    public static u1_2<TransactionPay> parser() {
      return PARSER;
    }

    @Override
    public u1_2<TransactionPay> getParserForType() {
      return PARSER;
    }

    @Override
    public TransactionPay getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

    @Override
    public g1_2 getDefaultInstanceForType_2() {
      return getDefaultInstanceForType();
    }

  }

  /**
   * Read-only view shared by SigningInput and its Builder; besides the four plain fields it
   * exposes the oneof through hasTransactionPay, the two getters and getMessageOneofCase.
   */
  public interface SigningInputOrBuilder extends

      j1_2 {

    List<String> findInitializationErrors();

    @Override
    Map<Descriptors.f_2, Object> getAllFields();

    @Override
    d1_2 getDefaultInstanceForType();

    @Override
    g1_2 getDefaultInstanceForType_2();

    @Override
    Descriptors.b_2 getDescriptorForType();

    @Override
    Object getField(Descriptors.f_2 field);

    String getInitializationErrorString();

    Descriptors.f_2 getOneofFieldDescriptor(Descriptors.j_2 oneof);

    Object getRepeatedField(Descriptors.f_2 field, int index);

    int getRepeatedFieldCount(Descriptors.f_2 field);

    @Override
    m2_2 getUnknownFields();

    @Override
    boolean hasField(Descriptors.f_2 field);

    boolean hasOneof(Descriptors.j_2 oneof);

    @Override
    boolean isInitialized();

    String getGenesisId();

    m_2
        getGenesisIdBytes();

    m_2 getGenesisHash();

    m_2 getNote();

    m_2 getPrivateKey();

    boolean hasTransactionPay();

    TransactionPay getTransactionPay();

    TransactionPayOrBuilder getTransactionPayOrBuilder();

    /**
     * Reports which member of the oneof is set, or MESSAGEONEOF_NOT_SET.
     */
    SigningInput.MessageOneofCase getMessageOneofCase();
  }

  /**
   * Immutable signing request with a text field 1, byte fields 2 to 4, and a oneof whose single
   * member, TransactionPay, is field 10. The oneof is stored as a case number plus an untyped
   * value, and the case number decides every read, write and comparison of that value.
   */
  public static final class SigningInput extends

      k0_2 implements

      SigningInputOrBuilder {
    private static final long serialVersionUID = 0L;

    private SigningInput(k0_2.b_2<?> builder) {
      super(builder);
    }
    /**
     * Byte fields start at m_2.n, the same value clear_3 and the builder's mergeFrom compare
     * against, and the oneof starts unset.
     */
    private SigningInput() {
      genesisId_ = "";
      genesisHash_ = m_2.n;
      note_ = m_2.n;
      privateKey_ = m_2.n;
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            k0_2.g_2 unused) {
      return new SigningInput();
    }

    @Override
    public final m2_2
    getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Same tag loop as TransactionPay's parsing constructor, extended with three byte fields and
     * the embedded message of field 10.
     */
    private SigningInput(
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
            // Tag 10 is field 1, length-delimited; tags 18, 26 and 34 are fields 2 to 4 with wire
            // type 2, read as bytes. Each later occurrence replaces the earlier one.
            case 10: {
              String s = input.I();

              genesisId_ = s;
              break;
            }
            case 18: {

              genesisHash_ = input.q();
              break;
            }
            case 26: {

              note_ = input.q();
              break;
            }
            case 34: {

              privateKey_ = input.q();
              break;
            }
            // Tag 82 is field 10 with wire type 2 (10 shifted left by three, plus 2). The nested
            // message is parsed with the same registry; if a TransactionPay was already read
            // earlier, the new one is merged into it field by field instead of replacing it, so
            // fields repeated across occurrences combine.
            case 82: {
              TransactionPay.Builder subBuilder = null;
              if (messageOneofCase_ == 10) {
                subBuilder = ((TransactionPay) messageOneof_).toBuilder();
              }
              messageOneof_ =
                  input.z(TransactionPay.parser(), extensionRegistry);
              if (subBuilder != null) {
                subBuilder.mergeFrom((TransactionPay) messageOneof_);
                messageOneof_ = subBuilder.buildPartial();
              }
              messageOneofCase_ = 10;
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
        throw e.j(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e).j(this);
      } finally {
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    /**
     * Cases of the oneof, each numbered by the field it selects: 10 for the payment and 0 for
     * none. forNumber returns null for any other number, and valueOf is a deprecated alias for it.
     */
    public enum MessageOneofCase
        implements m0_2.c_2 {
      TRANSACTION_PAY(10),
      MESSAGEONEOF_NOT_SET(0);
      private final int value;
      private MessageOneofCase(int value) {
        this.value = value;
      }
      @Deprecated
      public static MessageOneofCase valueOf(int value) {
        return forNumber(value);
      }

      public static MessageOneofCase forNumber(int value) {
        switch (value) {
          case 10: return TRANSACTION_PAY;
          case 0: return MESSAGEONEOF_NOT_SET;
          default: return null;
        }
      }
      @Override
      public int getNumber() {
        return this.value;
      }
    };

    @Override
    public MessageOneofCase
        getMessageOneofCase() {
      return MessageOneofCase.forNumber(
          messageOneofCase_);
    }

    /**
     * When messageOneofCase_ is 10, messageOneof_ holds a TransactionPay; when it is 0 the value
     * is not read. Everything that touches messageOneof_ checks the case first.
     */
    private int messageOneofCase_ = 0;
    private Object messageOneof_;
    public static final Descriptors.b_2
        getDescriptor() {
      return Algorand.internal_static_TW_Algorand_Proto_SigningInput_descriptor;
    }

    @Override
    protected k0_2.f_2
        internalGetFieldAccessorTable() {
      return Algorand.internal_static_TW_Algorand_Proto_SigningInput_fieldAccessorTable
          .e(
              SigningInput.class, Builder.class);
    }

    public static final int GENESIS_ID_FIELD_NUMBER = 1;
    /**
     * Same String-or-bytes storage and caching as TransactionPay's address.
     */
    private volatile Object genesisId_;

    @Override
    public String getGenesisId() {
      Object ref = genesisId_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        m_2 bs =
            (m_2) ref;
        String s = bs.P();
        genesisId_ = s;
        return s;
      }
    }

    @Override
    public m_2
        getGenesisIdBytes() {
      Object ref = genesisId_;
      if (ref instanceof String) {
        m_2 b =
            m_2.s(
                (String) ref);
        genesisId_ = b;
        return b;
      } else {
        return (m_2) ref;
      }
    }

    public static final int GENESIS_HASH_FIELD_NUMBER = 2;
    private m_2 genesisHash_;

    @Override
    public m_2 getGenesisHash() {
      return genesisHash_;
    }

    public static final int NOTE_FIELD_NUMBER = 3;
    private m_2 note_;

    @Override
    public m_2 getNote() {
      return note_;
    }

    public static final int PRIVATE_KEY_FIELD_NUMBER = 4;
    private m_2 privateKey_;

    @Override
    public m_2 getPrivateKey() {
      return privateKey_;
    }

    /**
     * Field 10 sits inside the oneof, so it has no field of its own; presence is the case number.
     */
    public static final int TRANSACTION_PAY_FIELD_NUMBER = 10;

    @Override
    public boolean hasTransactionPay() {
      return messageOneofCase_ == 10;
    }

    /**
     * Never returns null: an unset oneof yields the shared default TransactionPay, so callers must
     * use hasTransactionPay to tell an unset payment from an empty one.
     */
    @Override
    public TransactionPay getTransactionPay() {
      if (messageOneofCase_ == 10) {
         return (TransactionPay) messageOneof_;
      }
      return TransactionPay.getDefaultInstance();
    }

    @Override
    public TransactionPayOrBuilder getTransactionPayOrBuilder() {
      if (messageOneofCase_ == 10) {
         return (TransactionPay) messageOneof_;
      }
      return TransactionPay.getDefaultInstance();
    }

    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) {
        return true;
      }
      if (isInitialized == 0) {
        return false;
      }

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Scalar and byte fields are written only when non-empty, but the payment is written whenever
     * the oneof case is 10, even if it is the empty default, so an explicitly set empty payment
     * still appears on the wire as field 10 with zero length.
     */
    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      if (!getGenesisIdBytes().isEmpty()) {
        k0_2.writeString(output, 1, genesisId_);
      }
      if (!genesisHash_.isEmpty()) {
        output.q0(2, genesisHash_);
      }
      if (!note_.isEmpty()) {
        output.q0(3, note_);
      }
      if (!privateKey_.isEmpty()) {
        output.q0(4, privateKey_);
      }
      if (messageOneofCase_ == 10) {
        output.K0(10, (TransactionPay) messageOneof_);
      }
      unknownFields.writeTo(output);
    }

    /**
     * Memoized like TransactionPay's size. For the oneof it adds the nested message's size plus
     * its tag and length prefix, but only when case 10 is set, matching writeTo.
     */
    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) {
        return size;
      }

      size = 0;
      if (!getGenesisIdBytes().isEmpty()) {
        size += k0_2.computeStringSize(1, genesisId_);
      }
      if (!genesisHash_.isEmpty()) {
        size += CodedOutputStream
          .h(2, genesisHash_);
      }
      if (!note_.isEmpty()) {
        size += CodedOutputStream
          .h(3, note_);
      }
      if (!privateKey_.isEmpty()) {
        size += CodedOutputStream
          .h(4, privateKey_);
      }
      if (messageOneofCase_ == 10) {
        size += CodedOutputStream
          .G(10, (TransactionPay) messageOneof_);
      }
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    /**
     * The oneof cases must match before the payment is compared; with case 0 no payment comparison
     * happens, so two inputs without a payment compare equal on that part.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof SigningInput)) {
        return super.equals(obj);
      }
      SigningInput other = (SigningInput) obj;

      if (!getGenesisId()
          .equals(other.getGenesisId())) return false;
      if (!getGenesisHash()
          .equals(other.getGenesisHash())) return false;
      if (!getNote()
          .equals(other.getNote())) return false;
      if (!getPrivateKey()
          .equals(other.getPrivateKey())) return false;
      if (!getMessageOneofCase().equals(other.getMessageOneofCase())) return false;
      switch (messageOneofCase_) {
        case 10:
          if (!getTransactionPay()
              .equals(other.getTransactionPay())) return false;
          break;
        case 0:
        default:
      }
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    /**
     * Same mixing scheme as TransactionPay.hashCode; the payment contributes its field number and
     * hash only when the oneof is set, keeping the hash consistent with equals.
     */
    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + GENESIS_ID_FIELD_NUMBER;
      hash = (53 * hash) + getGenesisId().hashCode();
      hash = (37 * hash) + GENESIS_HASH_FIELD_NUMBER;
      hash = (53 * hash) + getGenesisHash().hashCode();
      hash = (37 * hash) + NOTE_FIELD_NUMBER;
      hash = (53 * hash) + getNote().hashCode();
      hash = (37 * hash) + PRIVATE_KEY_FIELD_NUMBER;
      hash = (53 * hash) + getPrivateKey().hashCode();
      switch (messageOneofCase_) {
        case 10:
          hash = (37 * hash) + TRANSACTION_PAY_FIELD_NUMBER;
          hash = (53 * hash) + getTransactionPay().hashCode();
          break;
        case 0:
        default:
      }
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static SigningInput parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SigningInput parseFrom(
        ByteBuffer data,
        y_2 extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SigningInput parseFrom(m_2 data)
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
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(SigningInput prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // Returns a fresh builder for the default instance and otherwise a builder with this message
      // merged in, including its oneof through mergeTransactionPay.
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
     * Mutable counterpart of SigningInput. The payment can live in one of two places: directly in
     * messageOneof_, or, after getTransactionPayBuilder has been called, inside
     * transactionPayBuilder_, in which case messageOneof_ is null and every reader goes through
     * that nested builder.
     */
    public static final class Builder extends
        k0_2.b_2<
          Builder> implements

        SigningInputOrBuilder {
      public static final Descriptors.b_2
          getDescriptor() {
        return Algorand.internal_static_TW_Algorand_Proto_SigningInput_descriptor;
      }

      @Override
      protected k0_2.f_2
          internalGetFieldAccessorTable() {
        return Algorand.internal_static_TW_Algorand_Proto_SigningInput_fieldAccessorTable
            .e(
                SigningInput.class, Builder.class);
      }

      private Builder() {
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
      /**
       * Besides the plain fields, resets the oneof to unset and drops its value.
       */
      @Override
      public Builder clear_3() {
        super.clear_3();
        genesisId_ = "";

        genesisHash_ = m_2.n;

        note_ = m_2.n;

        privateKey_ = m_2.n;

        messageOneofCase_ = 0;
        messageOneof_ = null;
        return this;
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
      public Descriptors.b_2
          getDescriptorForType() {
        return Algorand.internal_static_TW_Algorand_Proto_SigningInput_descriptor;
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
        SigningInput result = buildPartial();
        if (!result.isInitialized()) {
          throw com.google.protobuf.a_2.a_3
              .newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies the plain fields, then the oneof value only if case 10 is set: taken from the
       * nested builder when one exists, since the value then lives there and messageOneof_ is
       * null, otherwise taken directly from messageOneof_.
       */
      @Override
      public SigningInput buildPartial() {
        SigningInput result = new SigningInput(this);
        result.genesisId_ = genesisId_;
        result.genesisHash_ = genesisHash_;
        result.note_ = note_;
        result.privateKey_ = privateKey_;
        if (messageOneofCase_ == 10) {
          if (transactionPayBuilder_ == null) {
            result.messageOneof_ = messageOneof_;
          } else {
            result.messageOneof_ = transactionPayBuilder_.b();
          }
        }
        // The case is copied whether set or not, so an unset builder produces an unset message.
        result.messageOneofCase_ = messageOneofCase_;
        onBuilt();
        return result;
      }
      @Override
      public Builder clone_4() {
        return super.clone_4();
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
      public Builder clearOneof_2(
          Descriptors.j_2 oneof) {
        return super.clearOneof_2(oneof);
      }

      @Override
      public d1_2.a_2 clearOneof(
          Descriptors.j_2 oneof) {
        return clearOneof_2(oneof);
      }

      @Override
      public Builder setRepeatedField_2(
          Descriptors.f_2 field,
          int index, Object value) {
        return super.setRepeatedField_2(field, index, value);
      }

      @Override
      public d1_2.a_2 setRepeatedField(
          Descriptors.f_2 field,
          int index, Object value) {
        return setRepeatedField_2(field, index, value);
      }

      @Override
      public Builder addRepeatedField(
          Descriptors.f_2 field,
          Object value) {
        return super.addRepeatedField(field, value);
      }

      @Override
      public final Builder setUnknownFields(
          m2_2 unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields_2(
          m2_2 unknownFields) {
        return super.mergeUnknownFields_2(unknownFields);
      }

      @Override
      public d1_2.a_2 mergeUnknownFields(
          m2_2 unknownFields) {
        return mergeUnknownFields_2(unknownFields);
      }

      @Override
      public Builder mergeFrom(d1_2 other) {
        if (other instanceof SigningInput) {
          return mergeFrom((SigningInput)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Plain fields follow the skip-if-default rule of the other mergeFrom methods; a set payment
       * in other is combined with any payment already here through mergeTransactionPay instead of
       * replacing it.
       */
      public Builder mergeFrom(SigningInput other) {
        if (other == SigningInput.getDefaultInstance()) return this;
        if (!other.getGenesisId().isEmpty()) {
          genesisId_ = other.genesisId_;
          onChanged();
        }
        if (other.getGenesisHash() != m_2.n) {
          setGenesisHash(other.getGenesisHash());
        }
        if (other.getNote() != m_2.n) {
          setNote(other.getNote());
        }
        if (other.getPrivateKey() != m_2.n) {
          setPrivateKey(other.getPrivateKey());
        }
        switch (other.getMessageOneofCase()) {
          case TRANSACTION_PAY: {
            mergeTransactionPay(other.getTransactionPay());
            break;
          }
          case MESSAGEONEOF_NOT_SET: {
            break;
          }
        }
        this.mergeUnknownFields_2(other.unknownFields);
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        return true;
      }

      @Override
      public Builder mergeFrom_12(
          n_2 input,
          y_2 extensionRegistry)
          throws IOException {
        // Same partial-merge-on-failure behaviour as TransactionPay.Builder.mergeFrom_12.
        SigningInput parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (SigningInput) e.a();
          throw e.m();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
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

      /**
       * Builder-side oneof state, with the same case-number rule as the message.
       */
      private int messageOneofCase_ = 0;
      private Object messageOneof_;

      @Override
      public MessageOneofCase
          getMessageOneofCase() {
        return MessageOneofCase.forNumber(
            messageOneofCase_);
      }

      /**
       * Marks the oneof unset and drops the direct value; getTransactionPay then returns the
       * default instance.
       */
      public Builder clearMessageOneof() {
        messageOneofCase_ = 0;
        messageOneof_ = null;
        onChanged();
        return this;
      }

      /**
       * Same dual storage as the message's genesisId_.
       */
      private Object genesisId_ = "";

      @Override
      public String getGenesisId() {
        Object ref = genesisId_;
        if (!(ref instanceof String)) {
          m_2 bs =
              (m_2) ref;
          String s = bs.P();
          genesisId_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }

      @Override
      public m_2
          getGenesisIdBytes() {
        Object ref = genesisId_;
        if (ref instanceof String) {
          m_2 b =
              m_2.s(
                  (String) ref);
          genesisId_ = b;
          return b;
        } else {
          return (m_2) ref;
        }
      }

      /**
       * Null is rejected; empty text equals the default and is omitted by writeTo.
       */
      public Builder setGenesisId(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  
        genesisId_ = value;
        onChanged();
        return this;
      }

      public Builder clearGenesisId() {

        genesisId_ = getDefaultInstance().getGenesisId();
        onChanged();
        return this;
      }

      /**
       * Rejects null and bytes that are not valid UTF-8, so the text getter can always decode the
       * stored value.
       */
      public Builder setGenesisIdBytes(
          m_2 value) {
        if (value == null) {
    throw new NullPointerException();
  }
  checkByteStringIsUtf8(value);

        genesisId_ = value;
        onChanged();
        return this;
      }

      private m_2 genesisHash_ = m_2.n;

      @Override
      public m_2 getGenesisHash() {
        return genesisHash_;
      }

      /**
       * Rejects null; an empty value is stored but writeTo omits it because it tests isEmpty.
       * setNote and setPrivateKey below follow the same rule.
       */
      public Builder setGenesisHash(m_2 value) {
        if (value == null) {
    throw new NullPointerException();
  }

        genesisHash_ = value;
        onChanged();
        return this;
      }

      /**
       * Resets to the default instance's value; the same pattern clears the note and the private
       * key.
       */
      public Builder clearGenesisHash() {

        genesisHash_ = getDefaultInstance().getGenesisHash();
        onChanged();
        return this;
      }

      private m_2 note_ = m_2.n;

      @Override
      public m_2 getNote() {
        return note_;
      }

      public Builder setNote(m_2 value) {
        if (value == null) {
    throw new NullPointerException();
  }

        note_ = value;
        onChanged();
        return this;
      }

      public Builder clearNote() {

        note_ = getDefaultInstance().getNote();
        onChanged();
        return this;
      }

      private m_2 privateKey_ = m_2.n;

      @Override
      public m_2 getPrivateKey() {
        return privateKey_;
      }

      public Builder setPrivateKey(m_2 value) {
        if (value == null) {
    throw new NullPointerException();
  }

        privateKey_ = value;
        onChanged();
        return this;
      }

      public Builder clearPrivateKey() {

        privateKey_ = getDefaultInstance().getPrivateKey();
        onChanged();
        return this;
      }

      /**
       * Stays null until getTransactionPayFieldBuilder creates it; from then on it holds the
       * payment and the direct messageOneof_ slot is null.
       */
      private g2_2<
          TransactionPay, TransactionPay.Builder, TransactionPayOrBuilder> transactionPayBuilder_;

      @Override
      public boolean hasTransactionPay() {
        return messageOneofCase_ == 10;
      }

      /**
       * Reads from whichever place currently holds the payment; when the oneof is unset it returns
       * the default instance, never null.
       */
      @Override
      public TransactionPay getTransactionPay() {
        if (transactionPayBuilder_ == null) {
          if (messageOneofCase_ == 10) {
            return (TransactionPay) messageOneof_;
          }
          return TransactionPay.getDefaultInstance();
        } else {
          if (messageOneofCase_ == 10) {
            return transactionPayBuilder_.f();
          }
          return TransactionPay.getDefaultInstance();
        }
      }

      /**
       * Selects the oneof and replaces any current payment. The null check applies only on the
       * direct path; with a nested builder the value is passed on to it.
       */
      public Builder setTransactionPay(TransactionPay value) {
        if (transactionPayBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          messageOneof_ = value;
          onChanged();
        } else {
          transactionPayBuilder_.j(value);
        }
        messageOneofCase_ = 10;
        return this;
      }

      /**
       * Builds builderForValue at this moment and stores the result, so later edits to
       * builderForValue do not reach this builder.
       */
      public Builder setTransactionPay(
          TransactionPay.Builder builderForValue) {
        if (transactionPayBuilder_ == null) {
          messageOneof_ = builderForValue.build();
          onChanged();
        } else {
          transactionPayBuilder_.j(builderForValue.build());
        }
        messageOneofCase_ = 10;
        return this;
      }

      /**
       * If a non-default payment is already set, the two are merged field by field; for example, a
       * current fee 5 with amount 0 merged with a value holding amount 7 gives fee 5, amount 7.
       * Otherwise the value simply becomes the payment. Either way the oneof ends up set to case
       * 10.
       */
      public Builder mergeTransactionPay(TransactionPay value) {
        if (transactionPayBuilder_ == null) {
          if (messageOneofCase_ == 10 &&
              messageOneof_ != TransactionPay.getDefaultInstance()) {
            messageOneof_ = TransactionPay.newBuilder((TransactionPay) messageOneof_)
                .mergeFrom(value).buildPartial();
          } else {
            messageOneof_ = value;
          }
          onChanged();
        } else {
          if (messageOneofCase_ == 10) {
            transactionPayBuilder_.h(value);
          } else {
            transactionPayBuilder_.j(value);
          }
        }
        messageOneofCase_ = 10;
        return this;
      }

      /**
       * Does nothing to the oneof when it holds something other than the payment; when it holds
       * the payment the case is reset to unset and the value dropped, and an existing nested
       * builder is also passed c().
       */
      public Builder clearTransactionPay() {
        if (transactionPayBuilder_ == null) {
          if (messageOneofCase_ == 10) {
            messageOneofCase_ = 0;
            messageOneof_ = null;
            onChanged();
          }
        } else {
          if (messageOneofCase_ == 10) {
            messageOneofCase_ = 0;
            messageOneof_ = null;
          }
          transactionPayBuilder_.c();
        }
        return this;
      }

      /**
       * Side effect: creating or fetching the nested builder selects the oneof as the payment,
       * even if none was set, so calling this and then building yields a message with an empty
       * payment present.
       */
      public TransactionPay.Builder getTransactionPayBuilder() {
        return (TransactionPay.Builder) getTransactionPayFieldBuilder().e();
      }

      /**
       * Returns the nested builder's view when one exists and the oneof is set; otherwise the
       * stored payment or the default instance.
       */
      @Override
      public TransactionPayOrBuilder getTransactionPayOrBuilder() {
        if ((messageOneofCase_ == 10) && (transactionPayBuilder_ != null)) {
          return transactionPayBuilder_.g();
        } else {
          if (messageOneofCase_ == 10) {
             return (TransactionPay) messageOneof_;
          }
          return TransactionPay.getDefaultInstance();
        }
      }

      /**
       * Creates the nested builder lazily, seeding it with the current payment or, if the oneof
       * held nothing, with the default instance, then clears messageOneof_ because the nested
       * builder now owns the value. The case is set to 10 and onChanged is called on every call,
       * not only the first.
       */
      private g2_2<
          TransactionPay, TransactionPay.Builder, TransactionPayOrBuilder>
          getTransactionPayFieldBuilder() {
        if (transactionPayBuilder_ == null) {
          if (!(messageOneofCase_ == 10)) {
            messageOneof_ = TransactionPay.getDefaultInstance();
          }
          transactionPayBuilder_ = new g2_2<
              TransactionPay, TransactionPay.Builder, TransactionPayOrBuilder>(
              (TransactionPay) messageOneof_,
              getParentForChildren(),
              isClean());
          messageOneof_ = null;
        }
        messageOneofCase_ = 10;
        onChanged();
        return transactionPayBuilder_;
      }

    }

    /**
     * Shared all-default SigningInput, used for identity checks and as the starting point of
     * newBuilder.
     */
    private static final SigningInput DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new SigningInput();
    }

    public static SigningInput getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * The only parser for this type; it runs the stream constructor above.
     */
    private static final u1_2<SigningInput>
        PARSER = new com.google.protobuf.c_2<SigningInput>() {
      @Override
      public SigningInput parsePartialFrom(
          n_2 input,
          y_2 extensionRegistry)
          throws InvalidProtocolBufferException {
        return new SigningInput(input, extensionRegistry);
      }
    };

    public static u1_2<SigningInput> parser() {
      return PARSER;
    }

    @Override
    public u1_2<SigningInput> getParserForType() {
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
   * Read-only view shared by SigningOutput and its Builder, adding one byte accessor to the common
   * message methods.
   */
  public interface SigningOutputOrBuilder extends

      j1_2 {

    List<String> findInitializationErrors();

    @Override
    Map<Descriptors.f_2, Object> getAllFields();

    @Override
    d1_2 getDefaultInstanceForType();

    @Override
    g1_2 getDefaultInstanceForType_2();

    @Override
    Descriptors.b_2 getDescriptorForType();

    @Override
    Object getField(Descriptors.f_2 field);

    String getInitializationErrorString();

    Descriptors.f_2 getOneofFieldDescriptor(Descriptors.j_2 oneof);

    Object getRepeatedField(Descriptors.f_2 field, int index);

    int getRepeatedFieldCount(Descriptors.f_2 field);

    @Override
    m2_2 getUnknownFields();

    @Override
    boolean hasField(Descriptors.f_2 field);

    boolean hasOneof(Descriptors.j_2 oneof);

    @Override
    boolean isInitialized();

    m_2 getEncoded();
  }

  /**
   * Immutable result message with a single byte field numbered 1; it follows the same parse,
   * write, compare and hash rules as the other two types.
   */
  public static final class SigningOutput extends

      k0_2 implements

      SigningOutputOrBuilder {
    private static final long serialVersionUID = 0L;

    private SigningOutput(k0_2.b_2<?> builder) {
      super(builder);
    }
    private SigningOutput() {
      encoded_ = m_2.n;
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
      return this.unknownFields;
    }
    /**
     * Tag 10 is field 1 with wire type 2, read as bytes; a repeated occurrence replaces the
     * earlier value, and any other tag is kept with the unknown fields.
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
        throw e.j(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e).j(this);
      } finally {
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.b_2
        getDescriptor() {
      return Algorand.internal_static_TW_Algorand_Proto_SigningOutput_descriptor;
    }

    @Override
    protected k0_2.f_2
        internalGetFieldAccessorTable() {
      return Algorand.internal_static_TW_Algorand_Proto_SigningOutput_fieldAccessorTable
          .e(
              SigningOutput.class, Builder.class);
    }

    public static final int ENCODED_FIELD_NUMBER = 1;
    private m_2 encoded_;

    @Override
    public m_2 getEncoded() {
      return encoded_;
    }

    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) {
        return true;
      }
      if (isInitialized == 0) {
        return false;
      }

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * An empty byte field is skipped, so a default SigningOutput writes only its unknown fields.
     */
    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      if (!encoded_.isEmpty()) {
        output.q0(1, encoded_);
      }
      unknownFields.writeTo(output);
    }

    /**
     * Memoized like the other sizes. For example, 3 bytes of content take one tag byte (10), one
     * length byte and the 3 bytes themselves, giving 5 bytes before unknown fields.
     */
    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) {
        return size;
      }

      size = 0;
      if (!encoded_.isEmpty()) {
        size += CodedOutputStream
          .h(1, encoded_);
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
      if (!(obj instanceof SigningOutput)) {
        return super.equals(obj);
      }
      SigningOutput other = (SigningOutput) obj;

      if (!getEncoded()
          .equals(other.getEncoded())) return false;
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    /**
     * Starts at 41, mixes in the descriptor hash, then field number 1 and the byte value, then the
     * unknown fields, and caches the result.
     */
    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + ENCODED_FIELD_NUMBER;
      hash = (53 * hash) + getEncoded().hashCode();
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static SigningOutput parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static SigningOutput parseFrom(
        ByteBuffer data,
        y_2 extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SigningOutput parseFrom(m_2 data)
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
     * Mutable counterpart of SigningOutput with the same setter, clear and build pattern as the
     * other builders.
     */
    public static final class Builder extends
        k0_2.b_2<
          Builder> implements

        SigningOutputOrBuilder {
      public static final Descriptors.b_2
          getDescriptor() {
        return Algorand.internal_static_TW_Algorand_Proto_SigningOutput_descriptor;
      }

      @Override
      protected k0_2.f_2
          internalGetFieldAccessorTable() {
        return Algorand.internal_static_TW_Algorand_Proto_SigningOutput_fieldAccessorTable
            .e(
                SigningOutput.class, Builder.class);
      }

      private Builder() {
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
      public Builder clear_3() {
        super.clear_3();
        encoded_ = m_2.n;

        return this;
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
      public Descriptors.b_2
          getDescriptorForType() {
        return Algorand.internal_static_TW_Algorand_Proto_SigningOutput_descriptor;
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
        SigningOutput result = buildPartial();
        if (!result.isInitialized()) {
          throw com.google.protobuf.a_2.a_3
              .newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies the single field into a new message; later builder changes do not reach it.
       */
      @Override
      public SigningOutput buildPartial() {
        SigningOutput result = new SigningOutput(this);
        result.encoded_ = encoded_;
        onBuilt();
        return result;
      }
      @Override
      public Builder clone_4() {
        return super.clone_4();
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
      public Builder clearOneof_2(
          Descriptors.j_2 oneof) {
        return super.clearOneof_2(oneof);
      }

      @Override
      public d1_2.a_2 clearOneof(
          Descriptors.j_2 oneof) {
        return clearOneof_2(oneof);
      }

      @Override
      public Builder setRepeatedField_2(
          Descriptors.f_2 field,
          int index, Object value) {
        return super.setRepeatedField_2(field, index, value);
      }

      @Override
      public d1_2.a_2 setRepeatedField(
          Descriptors.f_2 field,
          int index, Object value) {
        return setRepeatedField_2(field, index, value);
      }

      @Override
      public Builder addRepeatedField(
          Descriptors.f_2 field,
          Object value) {
        return super.addRepeatedField(field, value);
      }

      @Override
      public final Builder setUnknownFields(
          m2_2 unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields_2(
          m2_2 unknownFields) {
        return super.mergeUnknownFields_2(unknownFields);
      }

      @Override
      public d1_2.a_2 mergeUnknownFields(
          m2_2 unknownFields) {
        return mergeUnknownFields_2(unknownFields);
      }

      @Override
      public Builder mergeFrom(d1_2 other) {
        if (other instanceof SigningOutput) {
          return mergeFrom((SigningOutput)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Returns at once for the default instance; otherwise takes the byte field from other unless
       * it is the shared m_2.n value, then appends other's unknown fields.
       */
      public Builder mergeFrom(SigningOutput other) {
        if (other == SigningOutput.getDefaultInstance()) return this;
        if (other.getEncoded() != m_2.n) {
          setEncoded(other.getEncoded());
        }
        this.mergeUnknownFields_2(other.unknownFields);
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Parses and merges, still merging whatever message the exception yields when parsing fails
       * partway.
       */
      @Override
      public Builder mergeFrom_12(
          n_2 input,
          y_2 extensionRegistry)
          throws IOException {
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

      private m_2 encoded_ = m_2.n;

      @Override
      public m_2 getEncoded() {
        return encoded_;
      }

      /**
       * Rejects null; an empty value is kept but not written by writeTo.
       */
      public Builder setEncoded(m_2 value) {
        if (value == null) {
    throw new NullPointerException();
  }

        encoded_ = value;
        onChanged();
        return this;
      }

      /**
       * Resets to the default instance's value.
       */
      public Builder clearEncoded() {

        encoded_ = getDefaultInstance().getEncoded();
        onChanged();
        return this;
      }

    }

    private static final SigningOutput DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new SigningOutput();
    }

    public static SigningOutput getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static final u1_2<SigningOutput>
        PARSER = new com.google.protobuf.c_2<SigningOutput>() {
      @Override
      public SigningOutput parsePartialFrom(
          n_2 input,
          y_2 extensionRegistry)
          throws InvalidProtocolBufferException {
        return new SigningOutput(input, extensionRegistry);
      }
    };

    public static u1_2<SigningOutput> parser() {
      return PARSER;
    }

    @Override
    public u1_2<SigningOutput> getParserForType() {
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
   * Descriptor and field accessor table for each message type, assigned once in the static block
   * below and read by the nested getDescriptor and internalGetFieldAccessorTable methods.
   */
  private static final Descriptors.b_2
    internal_static_TW_Algorand_Proto_TransactionPay_descriptor;
  private static final
    k0_2.f_2 internal_static_TW_Algorand_Proto_TransactionPay_fieldAccessorTable;
  private static final Descriptors.b_2
    internal_static_TW_Algorand_Proto_SigningInput_descriptor;
  private static final
    k0_2.f_2 internal_static_TW_Algorand_Proto_SigningInput_fieldAccessorTable;
  private static final Descriptors.b_2
    internal_static_TW_Algorand_Proto_SigningOutput_descriptor;
  private static final
    k0_2.f_2 internal_static_TW_Algorand_Proto_SigningOutput_fieldAccessorTable;

  /**
   * Returns the file descriptor built in the static block.
   */
  public static Descriptors.g_2
      getDescriptor() {
    return descriptor;
  }
  private static Descriptors.g_2
      descriptor;
  static {
    // Builds the file descriptor from descriptorData with an empty dependency array, then derives
    // each message descriptor and accessor table from it; this block must finish before any nested
    // type uses reflection.
    String[] descriptorData = {
      ""
    };
    descriptor = Descriptors.g_2
      .t(
          descriptorData, new Descriptors.g_2[] {
          });
    // Message descriptors are fetched by position: 0 for TransactionPay, 1 for SigningInput, 2 for
    // SigningOutput. Reordering the message types in the descriptor without changing these indices
    // would pair each class with the wrong descriptor.
    internal_static_TW_Algorand_Proto_TransactionPay_descriptor =
      getDescriptor().o().get(0);
    // Names are the camel-case field names in field order, matching the getters and setters the
    // table works with.
    internal_static_TW_Algorand_Proto_TransactionPay_fieldAccessorTable = new
      k0_2.f_2(
        internal_static_TW_Algorand_Proto_TransactionPay_descriptor,
        new String[] { "ToAddress", "Fee", "Amount", "FirstRound", "LastRound", });
    internal_static_TW_Algorand_Proto_SigningInput_descriptor =
      getDescriptor().o().get(1);
    // After the five field names comes MessageOneof, the name of the oneof, which matches the
    // clearMessageOneof and getMessageOneofCase methods.
    internal_static_TW_Algorand_Proto_SigningInput_fieldAccessorTable = new
      k0_2.f_2(
        internal_static_TW_Algorand_Proto_SigningInput_descriptor,
        new String[] { "GenesisId", "GenesisHash", "Note", "PrivateKey", "TransactionPay", "MessageOneof", });
    internal_static_TW_Algorand_Proto_SigningOutput_descriptor =
      getDescriptor().o().get(2);
    // One entry for the single byte field.
    internal_static_TW_Algorand_Proto_SigningOutput_fieldAccessorTable = new
      k0_2.f_2(
        internal_static_TW_Algorand_Proto_SigningOutput_descriptor,
        new String[] { "Encoded", });
  }

}
