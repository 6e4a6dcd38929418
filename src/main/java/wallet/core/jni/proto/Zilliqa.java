/*
 * Defines two protocol-buffer messages used for signing. SigningInput carries the transaction
 * fields: recipient address, amount, gas price and limit, nonce, private key, code, data and
 * version. SigningOutput carries a single signature field. Each message gets its values either
 * from its Builder (setters, then build or buildPartial) or from PARSER, whose private constructor
 * reads wire tags until tag 0 and keeps unrecognised tags as unknown fields. writeTo,
 * getSerializedSize, equals and hashCode all walk the same fields in field-number order, with
 * unknown fields last. A static block at the end of Zilliqa builds the descriptors and accessor
 * tables that both messages read, so it must run before reflection or hashing is used.
 */
package wallet.core.jni.proto;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.d1_2;
import com.google.protobuf.g1_2;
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
 * Not instantiable, because the constructor is private. It only groups the two message types and
 * the static descriptor state they share.
 */
public final class Zilliqa {
    private Zilliqa() {}

    /**
     * Accepts the wider registry type and forwards it as y_2 to the overload below, so both entry
     * points end in the same code.
     */
    public static void registerAllExtensions(
            w_2 registry) {
        registerAllExtensions(
                (y_2) registry);
    }

    /**
     * Empty because neither message declares extensions, so there is nothing to add to the
     * registry.
     */
    public static void registerAllExtensions(
            y_2 registry) {
    }
    /**
     * Read-only view implemented by both SigningInput and its Builder, so code that only reads
     * fields can take either a built message or a builder that is still being filled in.
     */
    public interface SigningInputOrBuilder extends 
            j1_2 {

        
        /**
         * Text form of the recipient address. getToAddressBytes returns the same value as m_2, and
         * both read the one toAddress_ field of the implementing class.
         */
        String getToAddress();
        
        m_2
        getToAddressBytes();

        
        m_2 getAmount();

        
        m_2 getGasPrice();

        
        /**
         * gasLimit and nonce are 64-bit values, carried on the wire as fields 6 and 2.
         */
        long getGasLimit();

        
        long getNonce();

        
        m_2 getPrivateKey();

        
        m_2 getCode();

        
        m_2 getData();

        
        int getVersion();

        /**
         * The members from here down give reflection-style access by field or oneof descriptor,
         * instead of the typed getters above.
         */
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
    }
    
    /**
     * Immutable-once-built message holding the signing request. Values come either from
     * Builder.buildPartial or from the parsing constructor, and after construction only toAddress_
     * changes, and then only its representation.
     */
    public  static final class SigningInput extends
            k0_2 implements 
            SigningInputOrBuilder {
    private static final long serialVersionUID = 0L;
        /**
         * Used by Builder.buildPartial, which assigns every field right after this call. The
         * builder itself is only passed to the superclass.
         */
        private SigningInput(k0_2.b_2<?> builder) {
            super(builder);
        }
        /**
         * Sets the defaults. Every m_2 field starts as the shared m_2.n and toAddress_ as a
         * String, while version_, nonce_ and gasLimit_ keep Java's 0. DEFAULT_INSTANCE and the
         * parsing constructor both start from here.
         */
        private SigningInput() {
            toAddress_ = "";
            amount_ = m_2.n;
            gasPrice_ = m_2.n;
            privateKey_ = m_2.n;
            code_ = m_2.n;
            data_ = m_2.n;
        }

        /**
         * The library calls this when it needs a fresh empty instance. The argument is not used.
         */
        @Override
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
         * Reads one message from input tag by tag. Known tags fill fields and anything else is
         * kept as an unknown field. Reached only through PARSER.parsePartialFrom.
         */
        private SigningInput(
                n_2 input,
                y_2 extensionRegistry)
                throws InvalidProtocolBufferException {
            // Defaults are set first, so any field missing from the input keeps its default value
            // rather than being left null.
            this();
            // A null registry fails here with NullPointerException before any input is read.
            Objects.requireNonNull(extensionRegistry);
            m2_2.b_2 unknownFields =
                    m2_2.g();
            try {
                boolean done = false;
                while (!done) {
                    // Each tag is (fieldNumber << 3) | wireType. A tag of 0 marks the end of input
                    // and stops the loop.
                    int tag = input.J();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Tag 8 is field 1 (version) with varint wire type 0: 1*8+0.
                        case 8: {

                            version_ = input.K();
                            break;
                        }
                        // Tag 16 is field 2 (nonce) with wire type 0: 2*8+0.
                        case 16: {

                            nonce_ = input.L();
                            break;
                        }
                        // Tag 26 is field 3 (toAddress) with length-delimited wire type 2: 3*8+2.
                        // The value is stored as a String, so a later getToAddress call needs no
                        // conversion.
                        case 26: {
                            String s = input.I();

                            toAddress_ = s;
                            break;
                        }
                        // Tag 34 is field 4 (amount), length-delimited. When a field number
                        // appears twice, the later value replaces the earlier one, here and in
                        // every other case.
                        case 34: {

                            amount_ = input.q();
                            break;
                        }
                        // Tag 42 is field 5 (gasPrice): 5*8+2.
                        case 42: {

                            gasPrice_ = input.q();
                            break;
                        }
                        // Tag 48 is field 6 (gasLimit) as a varint: 6*8+0.
                        case 48: {

                            gasLimit_ = input.L();
                            break;
                        }
                        // Tag 58 is field 7 (privateKey): 7*8+2.
                        case 58: {

                            privateKey_ = input.q();
                            break;
                        }
                        // Tag 82 is field 10 (code): 10*8+2. Field numbers 8 and 9 have no case,
                        // so their tags fall to default.
                        case 82: {

                            code_ = input.q();
                            break;
                        }
                        // Tag 90 is field 11 (data): 11*8+2.
                        case 90: {

                            data_ = input.q();
                            break;
                        }
                        // Any other tag lands here, including a known field number sent with an
                        // unexpected wire type. For example, 32 is field 4 as a varint and is kept
                        // as unknown rather than read as amount. A false return from
                        // parseUnknownField ends the loop, just as tag 0 does.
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
                // The partially filled instance is passed to e.j before the exception is rethrown.
                throw e.j(this);
            } catch (IOException e) {
                // Other I/O failures are wrapped, so this constructor only ever throws
                // InvalidProtocolBufferException.
                throw new InvalidProtocolBufferException(
                        e).j(this);
            } finally {
                // Runs on success and on failure alike, so unknownFields is always set from
                // whatever was gathered before the constructor returns or throws.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }
        /**
         * Returns the descriptor assigned in the static block at the end of Zilliqa. hashCode
         * mixes this value in, so that block must have run first.
         */
        public static final Descriptors.b_2
        getDescriptor() {
            return Zilliqa.internal_static_TW_Zilliqa_Proto_SigningInput_descriptor;
        }

        /**
         * Returns the shared accessor table, bound via e to this class and its Builder, which
         * reflection-style calls such as getField and setField work through.
         */
        @Override
        protected k0_2.f_2
        internalGetFieldAccessorTable() {
            return Zilliqa.internal_static_TW_Zilliqa_Proto_SigningInput_fieldAccessorTable
                    .e(
                            SigningInput.class, Builder.class);
        }

        /**
         * Each number below must agree with the tags in the parsing constructor, the numbers
         * passed in writeTo and getSerializedSize, and the constants mixed into hashCode. Change
         * all of these together.
         */
        public static final int TO_ADDRESS_FIELD_NUMBER = 3;
        /**
         * Holds either a String or an m_2, and the two getters swap it to whichever form was just
         * asked for and cache that form. Because the field is volatile, a swapped reference is
         * seen by other threads that read the same message.
         */
        private volatile Object toAddress_;

        /**
         * If the field holds an m_2, it is converted with P and the resulting String replaces it.
         * Later calls then return the cached String directly.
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
         * The reverse of getToAddress: a String is converted with m_2.s and cached. So writeTo and
         * getSerializedSize, which both call this method, convert only once between them.
         */
        @Override
        public m_2
        getToAddressBytes() {
            Object ref = toAddress_;
            if (ref instanceof String) {
                m_2 b =
                        m_2.s((String) ref);
                toAddress_ = b;
                return b;
            } else {
                return (m_2) ref;
            }
        }

        /**
         * Kept as m_2 rather than as a number, and written unchanged as field 4.
         */
        public static final int AMOUNT_FIELD_NUMBER = 4;
        private m_2 amount_;

        @Override
        public m_2 getAmount() {
            return amount_;
        }

        public static final int GAS_PRICE_FIELD_NUMBER = 5;
        private m_2 gasPrice_;

        @Override
        public m_2 getGasPrice() {
            return gasPrice_;
        }

        /**
         * Zero is the default. writeTo omits it and Builder.mergeFrom does not copy it.
         */
        public static final int GAS_LIMIT_FIELD_NUMBER = 6;
        private long gasLimit_;

        @Override
        public long getGasLimit() {
            return gasLimit_;
        }

        /**
         * Field 2 is declared after gasLimit, but it is written second because writeTo follows
         * field-number order, not declaration order.
         */
        public static final int NONCE_FIELD_NUMBER = 2;
        private long nonce_;

        @Override
        public long getNonce() {
            return nonce_;
        }

        public static final int PRIVATE_KEY_FIELD_NUMBER = 7;
        private m_2 privateKey_;

        @Override
        public m_2 getPrivateKey() {
            return privateKey_;
        }

        public static final int CODE_FIELD_NUMBER = 10;
        private m_2 code_;

        @Override
        public m_2 getCode() {
            return code_;
        }

        public static final int DATA_FIELD_NUMBER = 11;
        private m_2 data_;

        @Override
        public m_2 getData() {
            return data_;
        }

        /**
         * Field 1, the first value written by writeTo.
         */
        public static final int VERSION_FIELD_NUMBER = 1;
        private int version_;

        @Override
        public int getVersion() {
            return version_;
        }

        /**
         * Cache for isInitialized. -1 means not yet computed and 1 means true.
         */
        private byte memoizedIsInitialized = -1;

        /**
         * No field is required. The first call stores 1, and every path through this method
         * returns true, so Builder.build never throws the uninitialized exception for this
         * message.
         */
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1)
                return true;
            if (isInitialized == 0)
                return false;

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes fields in field-number order (1 to 7, then 10 and 11), then the unknown fields. A
         * field at its default (0 or empty) is left out, so DEFAULT_INSTANCE writes only its
         * unknown fields. Every condition here must match getSerializedSize, or the precomputed
         * size will differ from the bytes written.
         */
        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (version_ != 0) {
                output.b1(1, version_);
            }
            if (nonce_ != 0L) {
                output.d1(2, nonce_);
            }
            // The emptiness check goes through the m_2 form. That call also caches the m_2 in
            // toAddress_, so writeString on the next line receives the converted value.
            if (!getToAddressBytes().isEmpty()) {
                k0_2.writeString(output, 3, toAddress_);
            }
            if (!amount_.isEmpty()) {
                output.q0(4, amount_);
            }
            if (!gasPrice_.isEmpty()) {
                output.q0(5, gasPrice_);
            }
            if (gasLimit_ != 0L) {
                output.d1(6, gasLimit_);
            }
            if (!privateKey_.isEmpty()) {
                output.q0(7, privateKey_);
            }
            if (!code_.isEmpty()) {
                output.q0(10, code_);
            }
            if (!data_.isEmpty()) {
                output.q0(11, data_);
            }
            // Unknown fields come last, so data that was parsed but not recognised survives a
            // parse-then-write round trip.
            unknownFields.writeTo(output);
        }
        
        /**
         * Cached in memoizedSize, with -1 meaning not computed. Caching holds up because a built
         * message's field values never change afterwards. In the wire format, a message whose only
         * non-default field is version = 1 takes 2 bytes: one tag byte (8) and one varint byte.
         */
        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1)
                return size;
            size = 0;
            if (version_ != 0) {
                size += CodedOutputStream.Y(1, version_);
            }
            if (nonce_ != 0L) {
                size += CodedOutputStream
                        .a0(2, nonce_);
            }
            // Same emptiness test as writeTo, through the cached m_2 form, so both methods agree
            // on whether field 3 is present.
            if (!getToAddressBytes().isEmpty()) {
                size += k0_2.computeStringSize(3, toAddress_);
            }
            if (!amount_.isEmpty()) {
                size += CodedOutputStream
                        .h(4, amount_);
            }
            if (!gasPrice_.isEmpty()) {
                size += CodedOutputStream
                        .h(5, gasPrice_);
            }
            if (gasLimit_ != 0L) {
                size += CodedOutputStream
                        .a0(6, gasLimit_);
            }
            if (!privateKey_.isEmpty()) {
                size += CodedOutputStream
                        .h(7, privateKey_);
            }
            if (!code_.isEmpty()) {
                size += CodedOutputStream
                        .h(10, code_);
            }
            if (!data_.isEmpty()) {
                size += CodedOutputStream
                        .h(11, data_);
            }
            // Unknown fields are counted too, matching the last step of writeTo.
            size += unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        /**
         * Compares the typed fields in field-number order, then the unknown fields. The first
         * difference returns false.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            // Any other object, including a SigningInput.Builder, is handed to super.equals
            // instead of being compared field by field.
            if (!(obj instanceof SigningInput)) {
                return super.equals(obj);
            }
            SigningInput other = (SigningInput) obj;

            if (getVersion()
                    != other.getVersion())
                return false;
            if (getNonce()
                    != other.getNonce())
                return false;
            // Compares the text returned by getToAddress. So a message holding the address as m_2
            // and one holding it as a String are equal when the text matches.
            if (!getToAddress()
                    .equals(other.getToAddress()))
                return false;
            if (!getAmount()
                    .equals(other.getAmount()))
                return false;
            if (!getGasPrice()
                    .equals(other.getGasPrice()))
                return false;
            if (getGasLimit()
                    != other.getGasLimit())
                return false;
            if (!getPrivateKey()
                    .equals(other.getPrivateKey()))
                return false;
            if (!getCode()
                    .equals(other.getCode()))
                return false;
            if (!getData()
                    .equals(other.getData()))
                return false;
            // Unknown fields count as well. Two messages with the same known fields but different
            // unrecognised data are not equal.
            if (!unknownFields.equals(other.unknownFields))
                return false;
            return true;
        }

        /**
         * Cached in memoizedHashCode, with 0 meaning not computed, so a hash that happens to come
         * out as 0 is recomputed on every call. Each field mixes in its number (times 37) and then
         * its value (times 53), in the same order as equals, so equal messages hash alike.
         */
        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            // The descriptor goes in first, so a SigningOutput does not start from the same value
            // as a SigningInput.
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + VERSION_FIELD_NUMBER;
            hash = (53 * hash) + getVersion();
            hash = (37 * hash) + NONCE_FIELD_NUMBER;
            // The long values nonce and gasLimit go through m0_2.h before being mixed into the int
            // hash.
            hash = (53 * hash) + m0_2
                    .h(
                            getNonce());
            hash = (37 * hash) + TO_ADDRESS_FIELD_NUMBER;
            hash = (53 * hash) + getToAddress().hashCode();
            hash = (37 * hash) + AMOUNT_FIELD_NUMBER;
            hash = (53 * hash) + getAmount().hashCode();
            hash = (37 * hash) + GAS_PRICE_FIELD_NUMBER;
            hash = (53 * hash) + getGasPrice().hashCode();
            hash = (37 * hash) + GAS_LIMIT_FIELD_NUMBER;
            hash = (53 * hash) + m0_2
                    .h(
                            getGasLimit());
            hash = (37 * hash) + PRIVATE_KEY_FIELD_NUMBER;
            hash = (53 * hash) + getPrivateKey().hashCode();
            hash = (37 * hash) + CODE_FIELD_NUMBER;
            hash = (53 * hash) + getCode().hashCode();
            hash = (37 * hash) + DATA_FIELD_NUMBER;
            hash = (53 * hash) + getData().hashCode();
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * The ByteBuffer, m_2 and byte-array overloads go straight to PARSER and report malformed
         * input as InvalidProtocolBufferException. The overloads that take a registry pass it on
         * to the parsing constructor.
         */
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
        /**
         * The stream overloads go through parseWithIOException, so a read failure reaches the
         * caller as IOException.
         */
        public static SigningInput parseFrom(java.io.InputStream input)
                throws IOException {
            return k0_2.parseWithIOException(PARSER, input);
        }
        public static SigningInput parseFrom(
                java.io.InputStream input,
                y_2 extensionRegistry)
                throws IOException {
            return k0_2.parseWithIOException(PARSER, input, extensionRegistry);
        }
        public static SigningInput parseFrom(
                n_2 input)
                throws IOException {
            return k0_2.parseWithIOException(PARSER, input);
        }
        public static SigningInput parseFrom(
                n_2 input,
                y_2 extensionRegistry)
                throws IOException {
            return k0_2.parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Reads a length prefix and then exactly that many bytes. Several messages can therefore
         * be read one after another from the same stream.
         */
        public static SigningInput
        parseDelimitedFrom(InputStream input) throws IOException {
            return k0_2.parseDelimitedWithIOException(PARSER, input);
        }

        public static SigningInput parseDelimitedFrom(
                InputStream input,
                y_2 extensionRegistry)
                throws IOException {
            return k0_2.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }
        /**
         * Starts from DEFAULT_INSTANCE. toBuilder recognises it and returns a plain new Builder
         * without merging anything.
         */
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }
        /**
         * Returns a fresh builder that already holds the prototype's non-default fields and
         * unknown fields.
         */
        public static Builder newBuilder(SigningInput prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        /**
         * Skipping the merge for DEFAULT_INSTANCE loses nothing, because Builder.mergeFrom returns
         * at once for that instance anyway.
         */
        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        /**
         * Creates a Builder that hands parent to the superclass constructor.
         */
        @Override
        protected Builder newBuilderForType(
                k0_2.c_2 parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        public static SigningInput getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * The one shared all-defaults instance, built by the no-arg constructor. toBuilder and
         * Builder.mergeFrom compare against it by identity, so it must stay this single object.
         */
        private static final SigningInput DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new SigningInput();
        }
        /**
         * Every parse path ends here. parsePartialFrom runs the parsing constructor, which stops
         * at tag 0 and keeps unrecognised tags.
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

        /**
         * Mutable counterpart of SigningInput. Each setter changes one field and calls onChanged,
         * and build or buildPartial copies the current values into a new message. The builder
         * keeps its own values after building, so it can be changed and built again.
         */
        public static final class Builder extends
                k0_2.b_2<
                        Builder> implements 
                SigningInputOrBuilder {
            public static final Descriptors.b_2
            getDescriptor() {
                return Zilliqa.internal_static_TW_Zilliqa_Proto_SigningInput_descriptor;
            }

            @Override
            protected k0_2.f_2
            internalGetFieldAccessorTable() {
                return Zilliqa.internal_static_TW_Zilliqa_Proto_SigningInput_fieldAccessorTable
                        .e(
                                SigningInput.class, Builder.class);
            }

            /**
             * Used by toBuilder and newBuilder. The fields start from their initializers, which
             * hold the same defaults as the no-arg message constructor.
             */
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
             * After the superclass clears its own state, every field is reset to the values the
             * no-arg SigningInput constructor uses. A build straight after this call therefore
             * yields default field values.
             */
            @Override
            public Builder clear_3() {
                super.clear_3();
                version_ = 0;

                nonce_ = 0L;

                toAddress_ = "";

                amount_ = m_2.n;

                gasPrice_ = m_2.n;

                gasLimit_ = 0L;

                privateKey_ = m_2.n;

                code_ = m_2.n;

                data_ = m_2.n;

                return this;
            }

            @Override
            public Descriptors.b_2
            getDescriptorForType() {
                return Zilliqa.internal_static_TW_Zilliqa_Proto_SigningInput_descriptor;
            }

            @Override
            public SigningInput getDefaultInstanceForType() {
                return SigningInput.getDefaultInstance();
            }

            /**
             * Same result as buildPartial whenever isInitialized is true, which for SigningInput
             * is every case.
             */
            @Override
            public SigningInput build() {
                SigningInput result = buildPartial();
                if (!result.isInitialized()) {
                    throw com.google.protobuf.a_2
                            .a_3
                            .newUninitializedMessageException(
                                    result);
                }
                return result;
            }

            /**
             * Assigns the builder's current references into a new message, field by field. onBuilt
             * then lets the superclass know that a message was produced.
             */
            @Override
            public SigningInput buildPartial() {
                SigningInput result = new SigningInput(this);
                result.version_ = version_;
                result.nonce_ = nonce_;
                result.toAddress_ = toAddress_;
                result.amount_ = amount_;
                result.gasPrice_ = gasPrice_;
                result.gasLimit_ = gasLimit_;
                result.privateKey_ = privateKey_;
                result.code_ = code_;
                result.data_ = data_;
                onBuilt();
                return result;
            }

            /**
             * Calls super.clone_4. The other clone variants below all forward here.
             */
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
            public Builder clearOneof_2(
                    Descriptors.j_2 oneof) {
                return super.clearOneof_2(oneof);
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
            public final Builder setUnknownFields(
                    m2_2 unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields_2(
                    m2_2 unknownFields) {
                return super.mergeUnknownFields_2(unknownFields);
            }

            /**
             * This override and those below are bridges: each forwards to its typed variant
             * (clone_4, clear_3, clearOneof_2, setRepeatedField_2, mergeUnknownFields_2,
             * mergeFrom_12). A call through any library interface therefore ends in the same code.
             */
            @Override
            public com.google.protobuf.b_2.a_2 clone_2() {
                return clone_4();
            }

            @Override
            public g1_2.a_2 clone_3() {
                return clone_4();
            }

            @Override
            public d1_2.a_2 clone() {
                return clone_4();
            }

            @Override
            public g1_2 getDefaultInstanceForType_2() {
                return getDefaultInstanceForType();
            }

            @Override
            public d1_2.a_2 setRepeatedField(
                    Descriptors.f_2 field,
                    int index, Object value) {
                return setRepeatedField_2(field, index, value);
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
            public d1_2.a_2 clearOneof(
                    Descriptors.j_2 oneof) {
                return clearOneof_2(oneof);
            }

            @Override
            public d1_2.a_2 mergeUnknownFields(
                    m2_2 unknownFields) {
                return mergeUnknownFields_2(unknownFields);
            }

            /**
             * Both stream-merge entry points, this one and the next, forward to mergeFrom_12.
             */
            @Override
            public com.google.protobuf.b_2.a_2 mergeFrom_8(
                    n_2 input,
                    y_2 extensionRegistry)
                    throws IOException {
                return mergeFrom_12(input, extensionRegistry);
            }

            @Override
            public d1_2.a_2 mergeFrom(
                    n_2 input,
                    y_2 extensionRegistry)
                    throws IOException {
                return mergeFrom_12(input, extensionRegistry);
            }

            /**
             * A SigningInput is merged field by field by the overload below. Any other message
             * type goes to the generic superclass merge.
             */
            @Override
            public Builder mergeFrom(d1_2 other) {
                if (other instanceof SigningInput) {
                    return mergeFrom((SigningInput) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Copies only the fields that other holds at a non-default value, so a default never
             * overwrites a value already set. For example, builder nonce 5 merged with other nonce
             * 0 keeps 5, while other nonce 7 gives 7. An m_2 field counts as set unless it is the
             * very instance m_2.n.
             */
            public Builder mergeFrom(SigningInput other) {
                if (other == SigningInput.getDefaultInstance()) return this;
                if (other.getVersion() != 0) {
                    setVersion(other.getVersion());
                }
                if (other.getNonce() != 0L) {
                    setNonce(other.getNonce());
                }
                // Copies the raw toAddress_, keeping whichever form other holds. No null check is
                // needed, since a non-empty getToAddress result means the field is non-null.
                if (!other.getToAddress().isEmpty()) {
                    toAddress_ = other.toAddress_;
                    onChanged();
                }
                if (other.getAmount() != m_2.n) {
                    setAmount(other.getAmount());
                }
                if (other.getGasPrice() != m_2.n) {
                    setGasPrice(other.getGasPrice());
                }
                if (other.getGasLimit() != 0L) {
                    setGasLimit(other.getGasLimit());
                }
                if (other.getPrivateKey() != m_2.n) {
                    setPrivateKey(other.getPrivateKey());
                }
                if (other.getCode() != m_2.n) {
                    setCode(other.getCode());
                }
                if (other.getData() != m_2.n) {
                    setData(other.getData());
                }
                // Unknown fields are merged rather than replaced. onChanged then runs once for the
                // whole merge.
                mergeUnknownFields_2(other.unknownFields);
                onChanged();
                return this;
            }

            /**
             * No field is required, so a builder can be built in any state.
             */
            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Parses a whole message first and then merges it into this builder. If parsing fails,
             * the partial message obtained through e.a() is still merged in the finally block
             * before the exception from e.m() propagates, so fields read before the error stay in
             * the builder.
             */
            @Override
            public Builder mergeFrom_12(
                    n_2 input,
                    y_2 extensionRegistry)
                    throws IOException {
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

            /**
             * Like the message field, this holds a String or an m_2 and is swapped to whichever
             * form was last requested.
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
                            m_2.s((String) ref);
                    toAddress_ = b;
                    return b;
                } else {
                    return (m_2) ref;
                }
            }

            /**
             * Null is rejected before the field changes, and the String is stored as given.
             */
            public Builder setToAddress(
                    String value) {
                Objects.requireNonNull(value);

                toAddress_ = value;
                onChanged();
                return this;
            }

            /**
             * Takes the value from DEFAULT_INSTANCE, which is the same default the no-arg
             * constructor sets.
             */
            public Builder clearToAddress() {

                toAddress_ = SigningInput.getDefaultInstance().getToAddress();
                onChanged();
                return this;
            }

            /**
             * Rejects null, then checks that value is valid UTF-8 before storing it. Either
             * failure throws and leaves the field unchanged.
             */
            public Builder setToAddressBytes(
                    m_2 value) {
                Objects.requireNonNull(value);
                com.google.protobuf.b_2.checkByteStringIsUtf8(
                        value);

                toAddress_ = value;
                onChanged();
                return this;
            }

            private m_2 amount_ = m_2.n;

            @Override
            public m_2 getAmount() {
                return amount_;
            }

            /**
             * Null throws NullPointerException and keeps the old value. The reference itself is
             * stored.
             */
            public Builder setAmount(m_2 value) {
                Objects.requireNonNull(value);

                amount_ = value;
                onChanged();
                return this;
            }

            /**
             * Restores DEFAULT_INSTANCE's amount, the shared m_2.n, which writeTo treats as
             * absent.
             */
            public Builder clearAmount() {

                amount_ = SigningInput.getDefaultInstance().getAmount();
                onChanged();
                return this;
            }

            private m_2 gasPrice_ = m_2.n;

            @Override
            public m_2 getGasPrice() {
                return gasPrice_;
            }

            /**
             * Same null rule as setAmount. The value is written as field 5.
             */
            public Builder setGasPrice(m_2 value) {
                Objects.requireNonNull(value);

                gasPrice_ = value;
                onChanged();
                return this;
            }

            public Builder clearGasPrice() {

                gasPrice_ = SigningInput.getDefaultInstance().getGasPrice();
                onChanged();
                return this;
            }

            private long gasLimit_;

            @Override
            public long getGasLimit() {
                return gasLimit_;
            }

            /**
             * Any long is accepted. 0 acts as unset, because writeTo omits it and mergeFrom does
             * not copy it.
             */
            public Builder setGasLimit(long value) {

                gasLimit_ = value;
                onChanged();
                return this;
            }

            public Builder clearGasLimit() {

                gasLimit_ = 0L;
                onChanged();
                return this;
            }

            private long nonce_;

            @Override
            public long getNonce() {
                return nonce_;
            }

            /**
             * Any long is accepted. As with gasLimit, 0 is indistinguishable from unset once
             * written.
             */
            public Builder setNonce(long value) {

                nonce_ = value;
                onChanged();
                return this;
            }

            public Builder clearNonce() {

                nonce_ = 0L;
                onChanged();
                return this;
            }

            private m_2 privateKey_ = m_2.n;

            @Override
            public m_2 getPrivateKey() {
                return privateKey_;
            }

            /**
             * Stored by reference and assigned by reference into every message that buildPartial
             * produces afterwards.
             */
            public Builder setPrivateKey(m_2 value) {
                Objects.requireNonNull(value);

                privateKey_ = value;
                onChanged();
                return this;
            }

            /**
             * Resets the field to DEFAULT_INSTANCE's value, so the next built message omits field
             * 7.
             */
            public Builder clearPrivateKey() {

                privateKey_ = SigningInput.getDefaultInstance().getPrivateKey();
                onChanged();
                return this;
            }

            private m_2 code_ = m_2.n;

            @Override
            public m_2 getCode() {
                return code_;
            }

            /**
             * Null throws. The value is written as field 10.
             */
            public Builder setCode(m_2 value) {
                Objects.requireNonNull(value);

                code_ = value;
                onChanged();
                return this;
            }

            public Builder clearCode() {

                code_ = SigningInput.getDefaultInstance().getCode();
                onChanged();
                return this;
            }

            private m_2 data_ = m_2.n;

            @Override
            public m_2 getData() {
                return data_;
            }

            /**
             * Null throws. The value is written as field 11.
             */
            public Builder setData(m_2 value) {
                Objects.requireNonNull(value);

                data_ = value;
                onChanged();
                return this;
            }

            public Builder clearData() {

                data_ = SigningInput.getDefaultInstance().getData();
                onChanged();
                return this;
            }

            private int version_;

            @Override
            public int getVersion() {
                return version_;
            }

            /**
             * Any int is accepted. 0 is not written by writeTo and not copied by mergeFrom.
             */
            public Builder setVersion(int value) {

                version_ = value;
                onChanged();
                return this;
            }

            public Builder clearVersion() {

                version_ = 0;
                onChanged();
                return this;
            }
        }
    }

    /**
     * Read-only view shared by SigningOutput and its Builder, which is the same pattern as
     * SigningInputOrBuilder but with the single signature field.
     */
    public interface SigningOutputOrBuilder extends 
            j1_2 {

        
        m_2 getSignature();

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
    }
    
    /**
     * Result message with one field, signature. It is built, parsed, written and compared in the
     * same way as SigningInput.
     */
    public  static final class SigningOutput extends
            k0_2 implements 
            SigningOutputOrBuilder {
    private static final long serialVersionUID = 0L;
        private SigningOutput(k0_2.b_2<?> builder) {
            super(builder);
        }
        /**
         * signature_ starts as the shared m_2.n, which writeTo treats as absent.
         */
        private SigningOutput() {
            signature_ = m_2.n;
        }

        @Override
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
         * The same read loop as in SigningInput, with only one known tag. Everything else is kept
         * as an unknown field.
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
                        // Tag 10 is field 1 (signature), length-delimited: 1*8+2.
                        case 10: {

                            signature_ = input.q();
                            break;
                        }
                        // A field-1 varint (tag 8) is not matched above, so it is kept here as an
                        // unknown field. A false return from parseUnknownField ends the loop.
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
                // The partially filled instance is passed to e.j before the exception is rethrown.
                throw e.j(this);
            } catch (IOException e) {
                // Other I/O failures are wrapped, so only InvalidProtocolBufferException leaves
                // this constructor.
                throw new InvalidProtocolBufferException(
                        e).j(this);
            } finally {
                // Runs on success and failure, so unknownFields is always assigned.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }
        public static final Descriptors.b_2
        getDescriptor() {
            return Zilliqa.internal_static_TW_Zilliqa_Proto_SigningOutput_descriptor;
        }

        @Override
        protected k0_2.f_2
        internalGetFieldAccessorTable() {
            return Zilliqa.internal_static_TW_Zilliqa_Proto_SigningOutput_fieldAccessorTable
                    .e(
                            SigningOutput.class, Builder.class);
        }

        public static final int SIGNATURE_FIELD_NUMBER = 1;
        private m_2 signature_;

        @Override
        public m_2 getSignature() {
            return signature_;
        }

        /**
         * Cache for isInitialized: -1 means not yet computed and 1 means true.
         */
        private byte memoizedIsInitialized = -1;

        /**
         * No field is required, so every path returns true.
         */
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1)
                return true;
            if (isInitialized == 0)
                return false;

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * An empty signature is left out, so a default SigningOutput writes only its unknown
         * fields.
         */
        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (!signature_.isEmpty()) {
                output.q0(1, signature_);
            }
            unknownFields.writeTo(output);
        }
        
        /**
         * Cached in memoizedSize, with -1 meaning not computed. It uses the same condition as
         * writeTo, so the counted size matches the bytes written.
         */
        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1)
                return size;
            size = 0;
            if (!signature_.isEmpty()) {
                size += CodedOutputStream
                        .h(1, signature_);
            }
            size += unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        /**
         * Equal only when the signatures and the unknown fields both match. Any non-SigningOutput
         * object goes to super.equals.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof SigningOutput)) {
                return super.equals(obj);
            }
            SigningOutput other = (SigningOutput) obj;

            if (!getSignature()
                    .equals(other.getSignature()))
                return false;
            if (!unknownFields.equals(other.unknownFields))
                return false;
            return true;
        }

        /**
         * Cached in memoizedHashCode, with 0 meaning not computed. The mixing steps match
         * SigningInput: descriptor, then field number and value, then unknown fields.
         */
        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + SIGNATURE_FIELD_NUMBER;
            hash = (53 * hash) + getSignature().hashCode();
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * The ByteBuffer, m_2 and byte-array overloads report malformed input as
         * InvalidProtocolBufferException. The stream overloads further down report read failures
         * as IOException.
         */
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
        public static SigningOutput parseFrom(java.io.InputStream input)
                throws IOException {
            return k0_2.parseWithIOException(PARSER, input);
        }
        public static SigningOutput parseFrom(
                java.io.InputStream input,
                y_2 extensionRegistry)
                throws IOException {
            return k0_2.parseWithIOException(PARSER, input, extensionRegistry);
        }
        public static SigningOutput parseFrom(
                n_2 input)
                throws IOException {
            return k0_2.parseWithIOException(PARSER, input);
        }
        public static SigningOutput parseFrom(
                n_2 input,
                y_2 extensionRegistry)
                throws IOException {
            return k0_2.parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Reads a length prefix and then that many bytes, so consecutive messages can share one
         * stream.
         */
        public static SigningOutput
        parseDelimitedFrom(InputStream input) throws IOException {
            return k0_2.parseDelimitedWithIOException(PARSER, input);
        }

        public static SigningOutput parseDelimitedFrom(
                InputStream input,
                y_2 extensionRegistry)
                throws IOException {
            return k0_2.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }
        /**
         * toBuilder on DEFAULT_INSTANCE returns a plain new Builder.
         */
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(SigningOutput prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            // Merging DEFAULT_INSTANCE would change nothing, so it is skipped.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                k0_2.c_2 parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        public static SigningOutput getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * The one shared default instance, which toBuilder and Builder.mergeFrom compare against
         * by identity.
         */
        private static final SigningOutput DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new SigningOutput();
        }
        /**
         * Every parse path ends in the parsing constructor above.
         */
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

        /**
         * Mutable counterpart of SigningOutput. setSignature or a merge fills it, and buildPartial
         * copies the signature reference into a new message.
         */
        public static final class Builder extends
                k0_2.b_2<
                        Builder> implements 
                SigningOutputOrBuilder {
            public static final Descriptors.b_2
            getDescriptor() {
                return Zilliqa.internal_static_TW_Zilliqa_Proto_SigningOutput_descriptor;
            }

            @Override
            protected k0_2.f_2
            internalGetFieldAccessorTable() {
                return Zilliqa.internal_static_TW_Zilliqa_Proto_SigningOutput_fieldAccessorTable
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
            /**
             * Restores signature_ to the shared m_2.n after the superclass clears its state.
             */
            @Override
            public Builder clear_3() {
                super.clear_3();
                signature_ = m_2.n;

                return this;
            }

            @Override
            public Descriptors.b_2
            getDescriptorForType() {
                return Zilliqa.internal_static_TW_Zilliqa_Proto_SigningOutput_descriptor;
            }

            @Override
            public SigningOutput getDefaultInstanceForType() {
                return SigningOutput.getDefaultInstance();
            }

            /**
             * isInitialized is true in every case, so this returns what buildPartial returns.
             */
            @Override
            public SigningOutput build() {
                SigningOutput result = buildPartial();
                if (!result.isInitialized()) {
                    throw com.google.protobuf.a_2
                            .a_3
                            .newUninitializedMessageException(
                                    result);
                }
                return result;
            }

            /**
             * Assigns the current signature reference into a new message, then notifies the
             * superclass through onBuilt.
             */
            @Override
            public SigningOutput buildPartial() {
                SigningOutput result = new SigningOutput(this);
                result.signature_ = signature_;
                onBuilt();
                return result;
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
            public Builder clearOneof_2(
                    Descriptors.j_2 oneof) {
                return super.clearOneof_2(oneof);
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
            public final Builder setUnknownFields(
                    m2_2 unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields_2(
                    m2_2 unknownFields) {
                return super.mergeUnknownFields_2(unknownFields);
            }

            /**
             * This override and those below are bridges that forward to the typed variants, so a
             * call through any library interface ends in the same code.
             */
            @Override
            public com.google.protobuf.b_2.a_2 clone_2() {
                return clone_4();
            }

            @Override
            public g1_2.a_2 clone_3() {
                return clone_4();
            }

            @Override
            public d1_2.a_2 clone() {
                return clone_4();
            }

            @Override
            public g1_2 getDefaultInstanceForType_2() {
                return getDefaultInstanceForType();
            }

            @Override
            public d1_2.a_2 setRepeatedField(
                    Descriptors.f_2 field,
                    int index, Object value) {
                return setRepeatedField_2(field, index, value);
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
            public d1_2.a_2 clearOneof(
                    Descriptors.j_2 oneof) {
                return clearOneof_2(oneof);
            }

            @Override
            public d1_2.a_2 mergeUnknownFields(
                    m2_2 unknownFields) {
                return mergeUnknownFields_2(unknownFields);
            }

            @Override
            public com.google.protobuf.b_2.a_2 mergeFrom_8(
                    n_2 input,
                    y_2 extensionRegistry)
                    throws IOException {
                return mergeFrom_12(input, extensionRegistry);
            }

            @Override
            public d1_2.a_2 mergeFrom(
                    n_2 input,
                    y_2 extensionRegistry)
                    throws IOException {
                return mergeFrom_12(input, extensionRegistry);
            }

            /**
             * A SigningOutput is merged by the overload below. Any other message type uses the
             * generic superclass merge.
             */
            @Override
            public Builder mergeFrom(d1_2 other) {
                if (other instanceof SigningOutput) {
                    return mergeFrom((SigningOutput) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * A signature that is the shared m_2.n instance counts as unset and leaves the
             * builder's signature unchanged. Unknown fields are merged and onChanged runs once.
             */
            public Builder mergeFrom(SigningOutput other) {
                if (other == SigningOutput.getDefaultInstance()) return this;
                if (other.getSignature() != m_2.n) {
                    setSignature(other.getSignature());
                }
                mergeUnknownFields_2(other.unknownFields);
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Parses a whole message first, then merges it. On failure, the partial message
             * obtained through e.a() is still merged in the finally block before the exception
             * from e.m() propagates.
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

            private m_2 signature_ = m_2.n;

            @Override
            public m_2 getSignature() {
                return signature_;
            }

            /**
             * Null throws NullPointerException and keeps the old value. The reference itself is
             * stored.
             */
            public Builder setSignature(m_2 value) {
                Objects.requireNonNull(value);

                signature_ = value;
                onChanged();
                return this;
            }

            /**
             * Restores the signature to DEFAULT_INSTANCE's value, so the next built message omits
             * field 1.
             */
            public Builder clearSignature() {

                signature_ = SigningOutput.getDefaultInstance().getSignature();
                onChanged();
                return this;
            }
        }
    }

    /**
     * Descriptor and accessor-table fields for both messages. They are assigned once in the static
     * block below and read by each message's getDescriptor and internalGetFieldAccessorTable.
     */
    private static final Descriptors.b_2
            internal_static_TW_Zilliqa_Proto_SigningInput_descriptor;
    private static final 
            k0_2.f_2 
            internal_static_TW_Zilliqa_Proto_SigningInput_fieldAccessorTable;
    private static final Descriptors.b_2
            internal_static_TW_Zilliqa_Proto_SigningOutput_descriptor;
    private static final 
            k0_2.f_2 
            internal_static_TW_Zilliqa_Proto_SigningOutput_fieldAccessorTable;

    /**
     * Returns the file-level descriptor from which the per-message descriptors below are taken.
     */
    public static Descriptors.g_2
    getDescriptor() {
        return descriptor;
    }
    private static  Descriptors.g_2
            descriptor;
    static {
        // The file descriptor is built from descriptorData with an empty array of dependency
        // descriptors.
        String[] descriptorData = {
                ""
        };
        descriptor = Descriptors.g_2
                .t(
                        descriptorData,
                        new Descriptors.g_2[] {
                        });
        // Index 0 of the file's message list is taken as SigningInput and index 1 as
        // SigningOutput. If the message order in the descriptor changed, these two would be
        // swapped.
        internal_static_TW_Zilliqa_Proto_SigningInput_descriptor =
                getDescriptor().o().get(0);
        // The names are listed in field-number order, and each matches a getX/setX pair on
        // SigningInput and its Builder. A new field needs its name added here in the matching
        // position.
        internal_static_TW_Zilliqa_Proto_SigningInput_fieldAccessorTable = new
                k0_2.f_2(
                internal_static_TW_Zilliqa_Proto_SigningInput_descriptor,
                new String[] { "Version", "Nonce", "ToAddress", "Amount", "GasPrice", "GasLimit", "PrivateKey", "Code", "Data", });
        internal_static_TW_Zilliqa_Proto_SigningOutput_descriptor =
                getDescriptor().o().get(1);
        // A single entry, matching getSignature and setSignature.
        internal_static_TW_Zilliqa_Proto_SigningOutput_fieldAccessorTable = new
                k0_2.f_2(
                internal_static_TW_Zilliqa_Proto_SigningOutput_descriptor,
                new String[] { "Signature", });
    }
}
