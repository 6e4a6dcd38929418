/*
 * Defines two protocol-buffer message types in one outer holder: a signing input with nine scalar,
 * string and byte fields, and a signing output carrying one JSON string. Each message class is
 * immutable once built and has a mutable Builder; both implement a shared read-only interface, so
 * callers can read fields from either. Data enters by parsing, where every static parseFrom goes
 * through a per-class PARSER into a constructor that reads tags until the input ends, or by
 * building, where Builder setters fill fields and buildPartial copies them into a new message.
 * Data leaves through writeTo and getSerializedSize, which both skip default-valued fields and
 * must stay in step. The outer static block has to run after the file descriptor is set; it picks
 * the two message descriptors by position and builds the accessor tables that the reflective
 * methods of messages and builders look up.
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
 * Holds both message classes as nested types, together with the file descriptor, the per-message
 * descriptors and the accessor tables that they read through static fields. The private
 * constructor means no outside code can create an instance; all use goes through static members
 * and the nested classes.
 */
public final class Bravo {

    private Bravo() {
    }

    /**
     * Casts the w_2 registry to y_2 and forwards it, so callers holding either type reach the same
     * overload.
     */
    public static void registerAllExtensions(w_2 registry) {
        registerAllExtensions((y_2) registry);
    }

    public static void registerAllExtensions(y_2 registry) {
    }

    /**
     * Read-only view shared by SigningInput and its Builder, so code that only reads the fields
     * can take either without knowing whether it holds a finished message or one still being
     * edited.
     */
    public interface SigningInputOrBuilder extends j1_2 {
        List<String> findInitializationErrors();

        @Override
        Map<Descriptors.f_2, Object> getAllFields();

        double getAmount();

        m_2 getChainId();

        @Override
        d1_2 getDefaultInstanceForType();

        @Override
        g1_2 getDefaultInstanceForType_2();

        @Override
        Descriptors.b_2 getDescriptorForType();

        @Override
        Object getField(Descriptors.f_2 field);

        String getInitializationErrorString();

        String getMemo();

        m_2 getMemoBytes();

        Descriptors.f_2 getOneofFieldDescriptor(Descriptors.j_2 oneof);

        m_2 getPrivateKey();

        String getRecipient();

        m_2 getRecipientBytes();

        m_2 getReferenceBlockId();

        int getReferenceBlockTime();

        Object getRepeatedField(Descriptors.f_2 field, int index);

        int getRepeatedFieldCount(Descriptors.f_2 field);

        String getSender();

        m_2 getSenderBytes();

        boolean getTestnet();

        @Override
        m2_2 getUnknownFields();

        @Override
        boolean hasField(Descriptors.f_2 field);

        boolean hasOneof(Descriptors.j_2 oneof);

        @Override
        boolean isInitialized();
    }

    /**
     * Immutable message for the nine signing fields. The only state that changes after
     * construction is cached: string fields switch between their String and m_2 forms as getters
     * are called, and the serialized size, hash code and initialization flag are memoized on first
     * use.
     */
    public static final class SigningInput extends k0_2 implements SigningInputOrBuilder {
        /**
         * Message with every field at its default. getDefaultInstance returns it, toBuilder checks
         * for it to skip merging, and Builder.mergeFrom returns early when handed it. It is built
         * by the no-argument constructor, so its reference fields hold the empty defaults set
         * there.
         */
        private static final SigningInput DEFAULT_INSTANCE = new SigningInput();
        /**
         * Field numbers match the tags in the parsing switch: tag = number * 8 + wire type. For
         * example sender is 2 * 8 + 2 = 18, amount is 4 * 8 + 1 = 33, and reference block time is
         * 8 * 8 + 5 = 69.
         */
        public static final int CHAIN_ID_FIELD_NUMBER = 1;
        public static final int SENDER_FIELD_NUMBER = 2;
        public static final int RECIPIENT_FIELD_NUMBER = 3;
        public static final int AMOUNT_FIELD_NUMBER = 4;
        public static final int TESTNET_FIELD_NUMBER = 5;
        public static final int MEMO_FIELD_NUMBER = 6;
        public static final int REFERENCE_BLOCK_ID_FIELD_NUMBER = 7;
        public static final int REFERENCE_BLOCK_TIME_FIELD_NUMBER = 8;
        public static final int PRIVATE_KEY_FIELD_NUMBER = 9;
        /**
         * Single parser instance for this type. Every static parseFrom overload, parser(),
         * getParserForType and Builder.mergeFrom_12 end up here, and parsePartialFrom only runs
         * the parsing constructor below.
         */
        private static final u1_2<SigningInput> PARSER = new com.google.protobuf.c_2<SigningInput>() {
            @Override
            public SigningInput parsePartialFrom(n_2 input, y_2 registry) throws InvalidProtocolBufferException {
                return new SigningInput(input, registry);
            }
        };
        private static final long serialVersionUID = 0L;
        /**
         * Cache for isInitialized: -1 means not yet checked and 1 means initialized. The class
         * only ever writes -1 and 1 to it.
         */
        private byte memoizedIsInitialized;
        private m_2 chainId_;
        /**
         * Holds either a String or an m_2; the getters below convert between the two and store the
         * result back. Being volatile, a reference swapped in by one thread's getter is visible to
         * other threads reading the same message.
         */
        private volatile Object sender_;
        private volatile Object recipient_;
        /**
         * Primitive fields start at Java's zero values (0.0, false, 0). writeTo treats those
         * values as absent.
         */
        private double amount_;
        private boolean testnet_;
        private volatile Object memo_;
        private m_2 referenceBlockId_;
        private int referenceBlockTime_;
        private m_2 privateKey_;

        /**
         * Used by Builder.buildPartial, which assigns every field directly after this call, so no
         * field defaults are set here.
         */
        private SigningInput(k0_2.b_2<?> builder) {
            super(builder);
            this.memoizedIsInitialized = -1;
        }

        /**
         * Gives each reference field a non-null empty default, so getters never return null on a
         * fresh or default message. The primitive fields keep their zero values. DEFAULT_INSTANCE,
         * newInstance and the parsing constructor all rely on this.
         */
        private SigningInput() {
            this.memoizedIsInitialized = -1;
            this.chainId_ = m_2.n;
            this.sender_ = "";
            this.recipient_ = "";
            this.memo_ = "";
            this.referenceBlockId_ = m_2.n;
            this.privateKey_ = m_2.n;
        }

        /**
         * Parses a message from the input. It calls this() first, so any field absent from the
         * input keeps its default.
         */
        private SigningInput(n_2 input, y_2 extensionRegistry) throws InvalidProtocolBufferException {
            this();
            // A null registry throws before any input is read.
            Objects.requireNonNull(extensionRegistry);
            // Collects fields this type does not recognise, so they survive a parse-then-write
            // round trip.
            m2_2.b_2 unknownFields = m2_2.g();
            try {
                boolean done = false;
                // Reads one tag per pass and stops on tag 0, or when parseUnknownField returns
                // false.
                while (!done) {
                    int tag = input.J();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Tag 10 is field 1 with wire type 2 (length-delimited). Each case assigns
                        // rather than appends, so if a field appears twice the last value wins;
                        // for example sender read as "a" and then "b" leaves "b".
                        case 10:
                            this.chainId_ = input.q();
                            break;
                        case 18:
                            // The string is stored in whatever form input.I() returns; getSender
                            // and getSenderBytes convert it later as needed.
                            this.sender_ = input.I();
                            break;
                        case 26:
                            this.recipient_ = input.I();
                            break;
                        // Tag 33 is field 4 with wire type 1 (64-bit), which is how a double is
                        // encoded.
                        case 33:
                            this.amount_ = input.r();
                            break;
                        // Tag 40 is field 5 with wire type 0 (varint).
                        case 40:
                            this.testnet_ = input.p();
                            break;
                        case 50:
                            this.memo_ = input.I();
                            break;
                        case 58:
                            this.referenceBlockId_ = input.q();
                            break;
                        // Tag 69 is field 8 with wire type 5 (32-bit fixed), read through
                        // input.D().
                        case 69:
                            this.referenceBlockTime_ = input.D();
                            break;
                        case 74:
                            this.privateKey_ = input.q();
                            break;
                        // Any other tag lands here, including a known field number sent with a
                        // different wire type. For example, amount sent as 4 * 8 + 0 = 32 does not
                        // match case 33, so it is kept among the unknown fields and amount_ stays
                        // 0.0.
                        default:
                            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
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

        public static final Descriptors.b_2 getDescriptor() {
            return Bravo.internal_static_TW_Bravo_Proto_SigningInput_descriptor;
        }

        /**
         * Returns the shared default message, not a new one each time.
         */
        public static SigningInput getDefaultInstance() {
            return SigningInput.DEFAULT_INSTANCE;
        }

        /**
         * toBuilder on the default instance returns a fresh Builder without merging, since every
         * field there is already at its default.
         */
        public static Builder newBuilder() {
            return SigningInput.DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Starts from a fresh Builder and merges the prototype's non-default fields into it; see
         * Builder.mergeFrom for which values are copied.
         */
        public static Builder newBuilder(SigningInput prototype) {
            return SigningInput.DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        /**
         * The ByteBuffer, m_2 and byte[] overloads call PARSER directly and report bad input as
         * InvalidProtocolBufferException. The stream and n_2 overloads below go through
         * k0_2.parseWithIOException and declare IOException instead.
         */
        public static SigningInput parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return SigningInput.PARSER.parseFrom(data);
        }

        public static SigningInput parseFrom(ByteBuffer data, y_2 extensionRegistry) throws InvalidProtocolBufferException {
            return SigningInput.PARSER.parseFrom(data, extensionRegistry);
        }

        public static SigningInput parseFrom(m_2 data) throws InvalidProtocolBufferException {
            return SigningInput.PARSER.parseFrom(data);
        }

        public static SigningInput parseFrom(m_2 data, y_2 extensionRegistry) throws InvalidProtocolBufferException {
            return SigningInput.PARSER.parseFrom(data, extensionRegistry);
        }

        public static SigningInput parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return SigningInput.PARSER.parseFrom(data);
        }

        public static SigningInput parseFrom(byte[] data, y_2 extensionRegistry) throws InvalidProtocolBufferException {
            return SigningInput.PARSER.parseFrom(data, extensionRegistry);
        }

        public static SigningInput parseFrom(InputStream input) throws IOException {
            return k0_2.parseWithIOException(SigningInput.PARSER, input);
        }

        public static SigningInput parseFrom(InputStream input, y_2 extensionRegistry) throws IOException {
            return k0_2.parseWithIOException(SigningInput.PARSER, input, extensionRegistry);
        }

        /**
         * Delimited variants go through k0_2.parseDelimitedWithIOException rather than
         * parseWithIOException.
         */
        public static SigningInput parseDelimitedFrom(InputStream input) throws IOException {
            return k0_2.parseDelimitedWithIOException(SigningInput.PARSER, input);
        }

        public static SigningInput parseDelimitedFrom(InputStream input, y_2 extensionRegistry) throws IOException {
            return k0_2.parseDelimitedWithIOException(SigningInput.PARSER, input, extensionRegistry);
        }

        public static SigningInput parseFrom(n_2 input) throws IOException {
            return k0_2.parseWithIOException(SigningInput.PARSER, input);
        }

        public static SigningInput parseFrom(n_2 input, y_2 extensionRegistry) throws IOException {
            return k0_2.parseWithIOException(SigningInput.PARSER, input, extensionRegistry);
        }

        /**
         * Same instance that getParserForType returns.
         */
        public static u1_2<SigningInput> parser() {
            return SigningInput.PARSER;
        }

        @Override
        public SigningInput getDefaultInstanceForType() {
            return SigningInput.DEFAULT_INSTANCE;
        }

        /**
         * Forwards to the typed method, so both inherited signatures return the same default
         * instance.
         */
        @Override
        public g1_2 getDefaultInstanceForType_2() {
            return getDefaultInstanceForType();
        }

        @Override
        public u1_2<SigningInput> getParserForType() {
            return SigningInput.PARSER;
        }

        /**
         * Byte fields are stored in one form only, so their getters just return the field.
         */
        @Override
        public m_2 getChainId() {
            return this.chainId_;
        }

        /**
         * After parsing, sender_ may hold an m_2. The first call converts it with P() and stores
         * the String back, so later calls take the instanceof fast path. A later getSenderBytes
         * call swaps the field back to an m_2, so the stored form follows whichever getter ran
         * last.
         */
        public String getSender() {
            Object ref = this.sender_;
            if (ref instanceof String) {
                return (String) ref;
            }
            m_2 bs = (m_2) ref;
            String s = bs.P();

            this.sender_ = s;
            return s;
        }

        public String getRecipient() {
            Object ref = this.recipient_;
            if (ref instanceof String) {
                return (String) ref;
            }
            m_2 bs = (m_2) ref;
            String s = bs.P();
            this.recipient_ = s;
            return s;
        }

        @Override
        public double getAmount() {
            return this.amount_;
        }

        public boolean getTestnet() {
            return this.testnet_;
        }

        public String getMemo() {
            Object ref = this.memo_;
            if (ref instanceof String) {
                return (String) ref;
            }
            m_2 bs = (m_2) ref;
            String s = bs.P();

            this.memo_ = s;
            return s;
        }

        public m_2 getReferenceBlockId() {
            return this.referenceBlockId_;
        }

        public int getReferenceBlockTime() {
            return this.referenceBlockTime_;
        }

        @Override
        public m_2 getPrivateKey() {
            return this.privateKey_;
        }

        /**
         * Mirror of getSender: a String is converted once with m_2.s and replaced by the result,
         * so writeTo and getSerializedSize, which call this method, leave sender_ in m_2 form.
         */
        public m_2 getSenderBytes() {
            Object ref = this.sender_;
            if (ref instanceof String) {
                m_2 b = m_2.s((String) ref);

                this.sender_ = b;
                return b;
            }
            return (m_2) ref;
        }

        public m_2 getRecipientBytes() {
            Object ref = this.recipient_;
            if (ref instanceof String) {
                m_2 b = m_2.s((String) ref);

                this.recipient_ = b;
                return b;
            }
            return (m_2) ref;
        }

        public m_2 getMemoBytes() {
            Object ref = this.memo_;
            if (ref instanceof String) {
                m_2 b = m_2.s((String) ref);

                this.memo_ = b;
                return b;
            }
            return (m_2) ref;
        }

        @Override
        public final m2_2 getUnknownFields() {
            return this.unknownFields;
        }

        /**
         * Message and Builder fetch the same shared table, each passing both its own class and the
         * Builder class to e(...).
         */
        @Override
        protected k0_2.f_2 internalGetFieldAccessorTable() {
            return Bravo.internal_static_TW_Bravo_Proto_SigningInput_fieldAccessorTable.e(SigningInput.class, Builder.class);
        }

        /**
         * No field of this type is marked required, so an unchecked cache (-1) is settled straight
         * to 1 and true, and later calls return at the first test.
         */
        @Override
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;

            if (isInitialized == 1) {
                return true;
            } else if (isInitialized == 0) {
                return false;
            } else {
                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        /**
         * Writes fields in ascending field-number order and skips every field at its default, then
         * appends the unknown fields. For string fields, the emptiness test goes through
         * getXBytes, which first swaps the field to m_2 form; writeString then receives that
         * object.
         */
        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if (!this.chainId_.isEmpty())
                output.q0(1, this.chainId_);
            if (!this.getSenderBytes().isEmpty())
                k0_2.writeString(output, 2, this.sender_);
            if (!this.getRecipientBytes().isEmpty())
                k0_2.writeString(output, 3, this.recipient_);
            // Java treats -0.0 == 0.0 as true, so a negative zero is skipped here just like 0.0.
            // NaN is not equal to 0.0, so it is written.
            if (this.amount_ != 0.0)
                output.s0(4, this.amount_);
            // A boolean is written only when true; false is the default and is left out.
            if (this.testnet_)
                output.m0(5, this.testnet_);
            if (!this.getMemoBytes().isEmpty())
                k0_2.writeString(output, 6, this.memo_);
            if (!this.referenceBlockId_.isEmpty())
                output.q0(7, this.referenceBlockId_);
            // Written with Q0 under field 8 for any nonzero value, including negative ones.
            if (this.referenceBlockTime_ != 0)
                output.Q0(8, this.referenceBlockTime_);
            if (!this.privateKey_.isEmpty())
                output.q0(9, this.privateKey_);
            // Unknown fields kept from parsing go out last, after all known fields.
            this.unknownFields.writeTo(output);
        }

        /**
         * Must test exactly the same conditions as writeTo, field by field, or the size reported
         * before writing will not match the bytes actually written.
         */
        @Override
        public int getSerializedSize() {
            int size = this.memoizedSize;

            // Any value other than -1 is taken as an earlier result. This is safe to reuse because
            // the message's field values do not change after construction.
            if (size != -1) {
                return size;
            } else {
                size = 0;
                if (!this.chainId_.isEmpty())
                    size += CodedOutputStream.h(1, this.chainId_);
                if (!this.getSenderBytes().isEmpty())
                    size += k0_2.computeStringSize(2, this.sender_);
                if (!this.getRecipientBytes().isEmpty())
                    size += k0_2.computeStringSize(3, this.recipient_);
                if (this.amount_ != 0.0)
                    size += CodedOutputStream.j(4, this.amount_);
                if (this.testnet_)
                    size += CodedOutputStream.e(5, this.testnet_);
                if (!this.getMemoBytes().isEmpty())
                    size += k0_2.computeStringSize(6, this.memo_);
                if (!this.referenceBlockId_.isEmpty())
                    size += CodedOutputStream.h(7, this.referenceBlockId_);
                if (this.referenceBlockTime_ != 0)
                    size += CodedOutputStream.N(8, this.referenceBlockTime_);
                if (!this.privateKey_.isEmpty())
                    size += CodedOutputStream.h(9, this.privateKey_);
                // Adds the unknown fields' size, because writeTo emits them too.
                size += this.unknownFields.getSerializedSize();
                this.memoizedSize = size;
                return size;
            }
        }

        /**
         * Compares field by field in field-number order, and stops at the first difference.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof SigningInput)) {
                // Non-SigningInput arguments fall back to the inherited equals.
                return super.equals(obj);
            } else {
                SigningInput other = (SigningInput) obj;

                // Going through the getters means string fields compare as Strings whichever form
                // each side holds. Those calls also cache the String form on both messages.
                if (!this.getChainId().equals(other.getChainId()))
                    return false;
                if (!this.getSender().equals(other.getSender()))
                    return false;
                if (!this.getRecipient().equals(other.getRecipient()))
                    return false;
                // Comparing bit patterns makes NaN equal to NaN and keeps 0.0 and -0.0 distinct,
                // unlike ==.
                if (Double.doubleToLongBits(this.getAmount()) != Double.doubleToLongBits(other.getAmount()))
                    return false;
                if (this.getTestnet() != other.getTestnet())
                    return false;
                if (!this.getMemo().equals(other.getMemo()))
                    return false;
                if (!this.getReferenceBlockId().equals(other.getReferenceBlockId()))
                    return false;
                if (this.getReferenceBlockTime() != other.getReferenceBlockTime())
                    return false;
                if (!this.getPrivateKey().equals(other.getPrivateKey()))
                    return false;
                // Two messages whose known fields match but whose unknown fields differ are not
                // equal.
                return !this.unknownFields.equals(other.unknownFields) ? false : true;
            }
        }

        /**
         * A cached value of 0 counts as "not computed", so a message whose hash really works out
         * to 0 is rehashed on every call.
         */
        @Override
        public int hashCode() {
            if (this.memoizedHashCode != 0)
                return this.memoizedHashCode;
            // Seeded with 41 and mixed with the descriptor's hash. Each field then adds 37 * hash
            // + its field number, followed by 53 * hash + its value's hash. For example, field 1
            // turns a running value h into 53 * (37 * h + 1) + the chainId hash.
            int hash = 41;
            hash = 19 * hash + getDescriptor().hashCode();
            hash = 37 * hash + 1;
            hash = 53 * hash + this.getChainId().hashCode();
            hash = 37 * hash + 2;
            hash = 53 * hash + this.getSender().hashCode();
            hash = 37 * hash + 3;
            hash = 53 * hash + this.getRecipient().hashCode();
            hash = 37 * hash + 4;
            // The double enters through its bit pattern passed to m0_2.h, which matches how equals
            // compares amounts.
            hash = 53 * hash + m0_2.h(Double.doubleToLongBits(this.getAmount()));
            hash = 37 * hash + 5;
            hash = 53 * hash + m0_2.c(this.getTestnet());
            hash = 37 * hash + 6;
            hash = 53 * hash + this.getMemo().hashCode();
            hash = 37 * hash + 7;
            hash = 53 * hash + this.getReferenceBlockId().hashCode();
            hash = 37 * hash + 8;
            // The int is used directly as its own hash.
            hash = 53 * hash + this.getReferenceBlockTime();
            hash = 37 * hash + 9;
            hash = 53 * hash + this.getPrivateKey().hashCode();
            // Unknown fields are mixed in last, with multiplier 29.
            hash = 29 * hash + this.unknownFields.hashCode();
            this.memoizedHashCode = hash;
            return hash;
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        @Override
        public Builder toBuilder() {
            // The default instance needs no merge, so it gets a bare Builder; any other message is
            // copied in through mergeFrom.
            return this == SigningInput.DEFAULT_INSTANCE ? new Builder() : (new Builder()).mergeFrom(this);
        }

        /**
         * Creates a builder tied to the given parent; the field defaults are the same as in
         * newBuilder.
         */
        @Override
        protected Builder newBuilderForType(k0_2.c_2 parent) {
            return new Builder(parent);
        }

        /**
         * Returns a new default-valued message and ignores its argument.
         */
        @Override
        protected Object newInstance(k0_2.g_2 unused) {
            return new SigningInput();
        }

        /**
         * Mutable counterpart of SigningInput. Its fields mirror the message's fields, every
         * setter and clear method calls onChanged, and buildPartial copies the current values into
         * a new message.
         */
        public static final class Builder extends k0_2.b_2<Builder> implements SigningInputOrBuilder {
            /**
             * Builder fields are not volatile, unlike the message's string fields.
             */
            private m_2 chainId_;
            private Object sender_;
            private Object recipient_;
            private double amount_;
            private boolean testnet_;
            private Object memo_;
            private m_2 referenceBlockId_;
            private int referenceBlockTime_;
            private m_2 privateKey_;

            public static final Descriptors.b_2 getDescriptor() {
                return Bravo.internal_static_TW_Bravo_Proto_SigningInput_descriptor;
            }

            /**
             * Sets the same non-null empty defaults as the message's no-argument constructor, so a
             * new Builder reads the same values as the default message.
             */
            private Builder() {
                this.chainId_ = m_2.n;
                this.sender_ = "";
                this.recipient_ = "";
                this.memo_ = "";
                this.referenceBlockId_ = m_2.n;
                this.privateKey_ = m_2.n;
                this.maybeForceBuilderInitialization();
            }

            /**
             * Same defaults as the no-argument constructor, with the parent passed on to the base
             * class.
             */
            private Builder(k0_2.c_2 parent) {
                super(parent);
                this.chainId_ = m_2.n;
                this.sender_ = "";
                this.recipient_ = "";
                this.memo_ = "";
                this.referenceBlockId_ = m_2.n;
                this.privateKey_ = m_2.n;
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (k0_2.alwaysUseFieldBuilders) {

                }
            }

            /**
             * Clears the base state first, then resets every field, primitives included, to the
             * values the constructors use.
             */
            @Override
            public Builder clear_3() {
                super.clear_3();
                this.chainId_ = m_2.n;
                this.sender_ = "";
                this.recipient_ = "";
                this.amount_ = 0.0;
                this.testnet_ = false;
                this.memo_ = "";
                this.referenceBlockId_ = m_2.n;
                this.referenceBlockTime_ = 0;
                this.privateKey_ = m_2.n;
                return this;
            }

            @Override
            public Descriptors.b_2 getDescriptorForType() {
                return Bravo.internal_static_TW_Bravo_Proto_SigningInput_descriptor;
            }

            @Override
            public SigningInput getDefaultInstanceForType() {
                return SigningInput.getDefaultInstance();
            }

            @Override
            public g1_2 getDefaultInstanceForType_2() {
                return getDefaultInstanceForType();
            }

            /**
             * Adds an isInitialized check on top of buildPartial and throws the exception built by
             * newUninitializedMessageException if that check fails.
             */
            @Override
            public SigningInput build() {
                SigningInput result = this.buildPartial();
                if (!result.isInitialized()) {
                    throw com.google.protobuf.a_2.a_3.newUninitializedMessageException(result);
                } else {
                    return result;
                }
            }

            /**
             * Copies each field reference as it stands, including whichever form, String or m_2, a
             * string field is in, so no conversion happens here. onBuilt is called once the new
             * message is filled.
             */
            @Override
            public SigningInput buildPartial() {
                SigningInput result = new SigningInput(this);
                result.chainId_ = this.chainId_;
                result.sender_ = this.sender_;
                result.recipient_ = this.recipient_;
                result.amount_ = this.amount_;
                result.testnet_ = this.testnet_;
                result.memo_ = this.memo_;
                result.referenceBlockId_ = this.referenceBlockId_;
                result.referenceBlockTime_ = this.referenceBlockTime_;
                result.privateKey_ = this.privateKey_;
                this.onBuilt();
                return result;
            }

            @Override
            public Builder clone_4() {
                return (Builder) super.clone_4();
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
            public d1_2.a_2 clone() {
                return clone_4();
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
            public Builder setField(Descriptors.f_2 field, Object value) {
                return super.setField(field, value);
            }

            @Override
            public Builder clearField(Descriptors.f_2 field) {
                return super.clearField(field);
            }

            @Override
            public d1_2.a_2 clearOneof(Descriptors.j_2 oneof) {
                return clearOneof_2(oneof);
            }

            @Override
            public Builder clearOneof_2(Descriptors.j_2 oneof) {
                return super.clearOneof_2(oneof);
            }

            @Override
            public d1_2.a_2 setRepeatedField(Descriptors.f_2 field, int index, Object value) {
                return setRepeatedField_2(field, index, value);
            }

            @Override
            public Builder setRepeatedField_2(Descriptors.f_2 field, int index, Object value) {
                return super.setRepeatedField_2(field, index, value);
            }

            @Override
            public Builder addRepeatedField(Descriptors.f_2 field, Object value) {
                return (Builder) super.addRepeatedField(field, value);
            }

            @Override
            public final Builder setUnknownFields(m2_2 unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public d1_2.a_2 mergeUnknownFields(m2_2 unknownFields) {
                return mergeUnknownFields_2(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields_2(m2_2 unknownFields) {
                return super.mergeUnknownFields_2(unknownFields);
            }

            @Override
            public Builder mergeFrom(d1_2 other) {
                if (other instanceof SigningInput) {
                    return this.mergeFrom((SigningInput) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(SigningInput other) {
                // Merging the default instance changes nothing, so it returns before any onChanged
                // call.
                if (other == SigningInput.getDefaultInstance()) {
                    return this;
                }
                // Each field is copied only when the other message holds a non-default value, so a
                // merge never resets a builder field. For example, a builder amount of 5.0 merged
                // with an other amount of 0.0 stays 5.0. Byte fields are compared by reference
                // against m_2.n, the object the constructors assign as the default.
                if (other.getChainId() != m_2.n) {
                    this.setChainId(other.getChainId());
                }
                // The getSender call stores the String form in other.sender_, so the object copied
                // on the next line is that String.
                if (!other.getSender().isEmpty()) {
                    this.sender_ = other.sender_;
                    this.onChanged();
                }
                if (!other.getRecipient().isEmpty()) {
                    this.recipient_ = other.recipient_;
                    this.onChanged();
                }
                // A 0.0 or -0.0 amount in the other message is not copied, since both compare
                // equal to 0.0.
                if (other.getAmount() != 0.0) {
                    this.setAmount(other.getAmount());
                }
                // Only a true flag is copied, so merging can switch testnet on but never off.
                if (other.getTestnet()) {
                    this.setTestnet(other.getTestnet());
                }
                if (!other.getMemo().isEmpty()) {
                    this.memo_ = other.memo_;
                    this.onChanged();
                }
                if (other.getReferenceBlockId() != m_2.n) {
                    this.setReferenceBlockId(other.getReferenceBlockId());
                }
                if (other.getReferenceBlockTime() != 0)
                    this.setReferenceBlockTime(other.getReferenceBlockTime());
                if (other.getPrivateKey() != m_2.n)
                    this.setPrivateKey(other.getPrivateKey());
                // Unknown fields are always merged, and onChanged runs once more even when no
                // known field was copied.
                this.mergeUnknownFields_2(other.unknownFields);
                this.onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public com.google.protobuf.b_2.a_2 mergeFrom_8(n_2 input, y_2 extensionRegistry) throws IOException {
                return mergeFrom_12(input, extensionRegistry);
            }

            @Override
            public d1_2.a_2 mergeFrom(n_2 input, y_2 extensionRegistry) throws IOException {
                return mergeFrom_12(input, extensionRegistry);
            }

            /**
             * Parses into a separate message and then merges it in, so existing builder values
             * survive unless the parsed message holds non-default values for them.
             */
            @Override
            public Builder mergeFrom_12(n_2 input, y_2 extensionRegistry) throws IOException {
                SigningInput parsedMessage = null;
                try {
                    parsedMessage = (SigningInput) SigningInput.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // On a parse failure, the object taken from e.a() is stored before e.m() is
                    // thrown, so the finally block can still merge whatever was read before the
                    // error, whenever that object is not null.
                    parsedMessage = (SigningInput) e.a();
                    throw e.m();
                } finally {
                    if (parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }

                }
                return this;
            }

            @Override
            public m_2 getChainId() {
                return this.chainId_;
            }

            /**
             * A null value throws and leaves the stored value untouched. The byte setters below
             * follow the same rule.
             */
            public Builder setChainId(m_2 value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.chainId_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public Builder clearChainId() {
                // Resets to the default message's value, the same m_2.n object the constructors
                // use.
                this.chainId_ = SigningInput.getDefaultInstance().getChainId();
                this.onChanged();
                return this;
            }

            @Override
            public String getSender() {
                // Builder copy of the lazy conversion: an m_2 is converted with P() and the String
                // replaces it in the field.
                Object ref = this.sender_;
                if (!(ref instanceof String)) {
                    m_2 bs = (m_2) ref;
                    String s = bs.P();

                    this.sender_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * Converts a String with m_2.s once and stores the result, so repeated calls return
             * the same object.
             */
            public m_2 getSenderBytes() {
                Object ref = this.sender_;
                if (ref instanceof String) {
                    m_2 b = m_2.s((String) ref);

                    this.sender_ = b;
                    return b;
                } else {
                    return (m_2) ref;
                }
            }

            public Builder setSender(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    // Stores the String as given. Any conversion is left to getSenderBytes or to
                    // writing.
                    this.sender_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public Builder setSenderBytes(m_2 value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    // The check runs before the assignment, so if it throws, sender_ keeps its
                    // earlier value.
                    com.google.protobuf.b_2.checkByteStringIsUtf8(value);
                    this.sender_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public Builder clearSender() {
                // Reads the default message's sender, which is the empty default the no-argument
                // constructor sets.
                this.sender_ = SigningInput.getDefaultInstance().getSender();
                this.onChanged();
                return this;
            }

            /**
             * Same conversion and caching pattern as getSender, applied to recipient_.
             */
            @Override
            public String getRecipient() {
                Object ref = this.recipient_;
                if (!(ref instanceof String)) {
                    m_2 bs = (m_2) ref;
                    String s = bs.P();

                    this.recipient_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            public m_2 getRecipientBytes() {
                Object ref = this.recipient_;
                if (ref instanceof String) {
                    m_2 b = m_2.s((String) ref);

                    this.recipient_ = b;
                    return b;
                } else {
                    return (m_2) ref;
                }
            }

            public Builder setRecipient(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.recipient_ = value;
                    this.onChanged();
                    return this;
                }
            }

            /**
             * The value must pass checkByteStringIsUtf8 before it replaces recipient_.
             */
            public Builder setRecipientBytes(m_2 value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    com.google.protobuf.b_2.checkByteStringIsUtf8(value);
                    this.recipient_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public Builder clearRecipient() {
                this.recipient_ = SigningInput.getDefaultInstance().getRecipient();
                this.onChanged();
                return this;
            }

            @Override
            public double getAmount() {
                return this.amount_;
            }

            /**
             * Accepts any double, including NaN; a value equal to 0.0 is later left out of the
             * serialized output.
             */
            public Builder setAmount(double value) {
                this.amount_ = value;
                this.onChanged();
                return this;
            }

            public Builder clearAmount() {
                this.amount_ = 0.0;
                this.onChanged();
                return this;
            }

            @Override
            public boolean getTestnet() {
                return this.testnet_;
            }

            /**
             * Setting false equals the default, so the flag is then left out of the serialized
             * output.
             */
            public Builder setTestnet(boolean value) {
                this.testnet_ = value;
                this.onChanged();
                return this;
            }

            public Builder clearTestnet() {
                this.testnet_ = false;
                this.onChanged();
                return this;
            }

            /**
             * Same conversion and caching pattern as getSender, applied to memo_.
             */
            @Override
            public String getMemo() {
                Object ref = this.memo_;
                if (!(ref instanceof String)) {
                    m_2 bs = (m_2) ref;
                    String s = bs.P();

                    this.memo_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            public m_2 getMemoBytes() {
                Object ref = this.memo_;
                if (ref instanceof String) {
                    m_2 b = m_2.s((String) ref);

                    this.memo_ = b;
                    return b;
                } else {
                    return (m_2) ref;
                }
            }

            public Builder setMemo(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.memo_ = value;
                    this.onChanged();
                    return this;
                }
            }

            /**
             * The value must pass checkByteStringIsUtf8 before it replaces memo_; null is rejected
             * first.
             */
            public Builder setMemoBytes(m_2 value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    com.google.protobuf.b_2.checkByteStringIsUtf8(value);
                    this.memo_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public Builder clearMemo() {
                this.memo_ = SigningInput.getDefaultInstance().getMemo();
                this.onChanged();
                return this;
            }

            public m_2 getReferenceBlockId() {
                return this.referenceBlockId_;
            }

            public Builder setReferenceBlockId(m_2 value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.referenceBlockId_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public Builder clearReferenceBlockId() {
                this.referenceBlockId_ = SigningInput.getDefaultInstance().getReferenceBlockId();
                this.onChanged();
                return this;
            }

            @Override
            public int getReferenceBlockTime() {
                return this.referenceBlockTime_;
            }

            /**
             * Any int is accepted; only nonzero values are written, under field 8.
             */
            public Builder setReferenceBlockTime(int value) {
                this.referenceBlockTime_ = value;
                this.onChanged();
                return this;
            }

            public Builder clearReferenceBlockTime() {
                this.referenceBlockTime_ = 0;
                this.onChanged();
                return this;
            }

            @Override
            public m_2 getPrivateKey() {
                return this.privateKey_;
            }

            /**
             * A null key throws, so the field is never null and writeTo's isEmpty check on it is
             * always valid.
             */
            public Builder setPrivateKey(m_2 value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.privateKey_ = value;
                    this.onChanged();
                    return this;
                }
            }

            /**
             * Restores the default message's privateKey_, the m_2.n object.
             */
            public Builder clearPrivateKey() {
                this.privateKey_ = SigningInput.getDefaultInstance().getPrivateKey();
                this.onChanged();
                return this;
            }

            /**
             * Same table as the message uses, so reflective access on the Builder sees the same
             * nine fields.
             */
            @Override
            protected k0_2.f_2 internalGetFieldAccessorTable() {
                return Bravo.internal_static_TW_Bravo_Proto_SigningInput_fieldAccessorTable.e(SigningInput.class, Builder.class);
            }
        }
    }

    /**
     * Read-only view shared by SigningOutput and its Builder, exposing the single JSON string in
     * both its String and m_2 forms.
     */
    public interface SigningOutputOrBuilder extends j1_2 {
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

        String getJsonEncoded();

        m_2 getJsonEncodedBytes();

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
     * Immutable message with one string, field 1. It follows the same parse, cache and write
     * patterns as SigningInput.
     */
    public static final class SigningOutput extends k0_2 implements SigningOutputOrBuilder {
        public static final int JSON_ENCODED_FIELD_NUMBER = 1;
        /**
         * All-default output message with an empty jsonEncoded_; toBuilder and Builder.mergeFrom
         * check for it by identity.
         */
        private static final SigningOutput DEFAULT_INSTANCE = new SigningOutput();
        /**
         * Every static parseFrom, parser() and Builder.mergeFrom_12 go through this parser, which
         * only runs the parsing constructor.
         */
        private static final u1_2<SigningOutput> PARSER = new com.google.protobuf.c_2<SigningOutput>() {
            @Override
            public SigningOutput parsePartialFrom(n_2 input, y_2 extensionRegistry) throws InvalidProtocolBufferException {
                return new SigningOutput(input, extensionRegistry);
            }
        };
        private static final long serialVersionUID = 0L;
        /**
         * Only ever set to -1 or 1, as in SigningInput.
         */
        private byte memoizedIsInitialized;
        /**
         * Holds a String or an m_2, swapped by the getters; volatile so a swapped reference is
         * seen by other threads reading the same message.
         */
        private volatile Object jsonEncoded_;

        private SigningOutput(k0_2.b_2<?> builder) {
            super(builder);
            this.memoizedIsInitialized = -1;
        }

        /**
         * The empty default keeps getJsonEncoded from ever returning null on a fresh or default
         * message.
         */
        private SigningOutput() {
            this.memoizedIsInitialized = -1;
            this.jsonEncoded_ = "";
        }

        /**
         * Calls this() first so an input with no field 1 leaves jsonEncoded_ empty.
         */
        private SigningOutput(n_2 input, y_2 extensionRegistry) throws InvalidProtocolBufferException {
            this();
            Objects.requireNonNull(extensionRegistry);

            m2_2.b_2 unknownFields = m2_2.g();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.J();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Tag 10 is field 1 with wire type 2. A repeated field 1 overwrites the
                        // earlier value, so the last one wins.
                        case 10:
                            this.jsonEncoded_ = input.I();
                            break;
                        // Any other tag goes to the unknown-field set; the loop ends when
                        // parseUnknownField returns false.
                        default:
                            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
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

        public static final Descriptors.b_2 getDescriptor() {
            return Bravo.internal_static_TW_Bravo_Proto_SigningOutput_descriptor;
        }

        public static SigningOutput getDefaultInstance() {
            return SigningOutput.DEFAULT_INSTANCE;
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(SigningOutput prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        /**
         * Byte-array, buffer and m_2 overloads use PARSER directly; the stream and n_2 overloads
         * below go through k0_2 helpers that declare IOException.
         */
        public static SigningOutput parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SigningOutput parseFrom(ByteBuffer data, y_2 extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SigningOutput parseFrom(m_2 data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SigningOutput parseFrom(m_2 data, y_2 extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SigningOutput parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SigningOutput parseFrom(byte[] data, y_2 extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SigningOutput parseFrom(InputStream input) throws IOException {
            return k0_2.parseWithIOException(PARSER, input);
        }

        public static SigningOutput parseFrom(InputStream input, y_2 extensionRegistry) throws IOException {
            return k0_2.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static SigningOutput parseDelimitedFrom(InputStream input) throws IOException {
            return k0_2.parseDelimitedWithIOException(PARSER, input);
        }

        public static SigningOutput parseDelimitedFrom(InputStream input, y_2 extensionRegistry) throws IOException {
            return k0_2.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static SigningOutput parseFrom(n_2 input) throws IOException {
            return k0_2.parseWithIOException(PARSER, input);
        }

        public static SigningOutput parseFrom(n_2 input, y_2 extensionRegistry) throws IOException {
            return k0_2.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static u1_2<SigningOutput> parser() {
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

        @Override
        public u1_2<SigningOutput> getParserForType() {
            return PARSER;
        }

        /**
         * First call after parsing converts the stored m_2 with P() and replaces it, so later
         * calls return the cached String.
         */
        @Override
        public String getJsonEncoded() {
            Object ref = this.jsonEncoded_;
            if (ref instanceof String) {
                return (String) ref;
            }
            m_2 bs = (m_2) ref;
            String s = bs.P();
            this.jsonEncoded_ = s;
            return s;
        }

        /**
         * Converts a String with m_2.s once and stores it; writeTo relies on this to pass the m_2
         * form to writeString.
         */
        public m_2 getJsonEncodedBytes() {
            Object ref = this.jsonEncoded_;
            if (ref instanceof String) {
                m_2 b = m_2.s((String) ref);

                this.jsonEncoded_ = b;
                return b;
            }
            return (m_2) ref;
        }

        @Override
        public final m2_2 getUnknownFields() {
            return this.unknownFields;
        }

        @Override
        protected k0_2.f_2 internalGetFieldAccessorTable() {
            return Bravo.internal_static_TW_Bravo_Proto_SigningOutput_fieldAccessorTable.e(SigningOutput.class, Builder.class);
        }

        @Override
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;

            if (isInitialized == 1) {
                return true;
            } else if (isInitialized == 0) {
                return false;
            } else {
                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        /**
         * Writes field 1 only when the string is non-empty, then appends the unknown fields.
         */
        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if (!this.getJsonEncodedBytes().isEmpty())
                k0_2.writeString(output, 1, this.jsonEncoded_);
            this.unknownFields.writeTo(output);
        }

        /**
         * Tests the same condition as writeTo and caches the total, including unknown fields, in
         * memoizedSize.
         */
        @Override
        public int getSerializedSize() {
            int size = this.memoizedSize;

            if (size != -1) {
                return size;
            } else {
                size = 0;
                if (!this.getJsonEncodedBytes().isEmpty())
                    size += k0_2.computeStringSize(1, this.jsonEncoded_);
                size += this.unknownFields.getSerializedSize();
                this.memoizedSize = size;
                return size;
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof SigningOutput)) {
                return super.equals(obj);
            } else {
                // getJsonEncoded on both sides makes the comparison work on Strings whatever form
                // each holds, and caches that form on both.
                SigningOutput other = (SigningOutput) obj;

                if (!this.getJsonEncoded().equals(other.getJsonEncoded()))
                    return false;
                return !this.unknownFields.equals(other.unknownFields) ? false : true;
            }
        }

        /**
         * Same scheme as SigningInput: seed 41, descriptor times 19, field number times 37, value
         * times 53, unknown fields times 29. A cached 0 is treated as not computed.
         */
        @Override
        public int hashCode() {
            if (this.memoizedHashCode != 0)
                return this.memoizedHashCode;
            int hash = 41;
            hash = 19 * hash + getDescriptor().hashCode();
            hash = 37 * hash + 1;
            hash = 53 * hash + this.getJsonEncoded().hashCode();
            hash = 29 * hash + this.unknownFields.hashCode();
            this.memoizedHashCode = hash;
            return hash;
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        @Override
        public Builder toBuilder() {
            // The default instance gets a bare Builder; any other message is merged into a new
            // one.
            return this == SigningOutput.DEFAULT_INSTANCE ? new Builder() : (new Builder()).mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(k0_2.c_2 parent) {
            return new Builder(parent);
        }

        @Override
        protected Object newInstance(k0_2.g_2 unused) {
            return new SigningOutput();
        }

        /**
         * Mutable counterpart of SigningOutput; setters call onChanged and buildPartial copies
         * jsonEncoded_ in whichever form it holds.
         */
        public static final class Builder extends k0_2.b_2<Builder> implements SigningOutputOrBuilder {
            private Object jsonEncoded_;

            public static final Descriptors.b_2 getDescriptor() {
                return Bravo.internal_static_TW_Bravo_Proto_SigningOutput_descriptor;
            }

            /**
             * Starts with the same empty string as the default message.
             */
            private Builder() {
                this.jsonEncoded_ = "";
                this.maybeForceBuilderInitialization();
            }

            private Builder(k0_2.c_2 parent) {
                super(parent);
                this.jsonEncoded_ = "";
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (k0_2.alwaysUseFieldBuilders) {

                }
            }

            /**
             * Clears base state, then resets the string to its empty default.
             */
            @Override
            public Builder clear_3() {
                super.clear_3();
                this.jsonEncoded_ = "";
                return this;
            }

            @Override
            public Descriptors.b_2 getDescriptorForType() {
                return Bravo.internal_static_TW_Bravo_Proto_SigningOutput_descriptor;
            }

            @Override
            public SigningOutput getDefaultInstanceForType() {
                return SigningOutput.getDefaultInstance();
            }

            @Override
            public g1_2 getDefaultInstanceForType_2() {
                return getDefaultInstanceForType();
            }

            /**
             * buildPartial plus the isInitialized check; the uninitialized-message exception is
             * thrown if that check fails.
             */
            @Override
            public SigningOutput build() {
                SigningOutput result = this.buildPartial();
                if (!result.isInitialized()) {
                    throw com.google.protobuf.a_2.a_3.newUninitializedMessageException(result);
                } else {
                    return result;
                }
            }

            /**
             * Copies the field reference as it stands, String or m_2, then calls onBuilt.
             */
            @Override
            public SigningOutput buildPartial() {
                SigningOutput result = new SigningOutput(this);
                result.jsonEncoded_ = this.jsonEncoded_;
                this.onBuilt();
                return result;
            }

            @Override
            public Builder clone_4() {
                return (Builder) super.clone_4();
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
            public d1_2.a_2 clone() {
                return clone_4();
            }

            @Override
            public d1_2.a_2 clear() {
                return clear_3();
            }

            @Override
            public g1_2.a_2 clear_2() {
                return clear_3();
            }

            /**
             * Reflective setters pass to the base class, which finds fields through the shared
             * accessor table.
             */
            @Override
            public Builder setField(Descriptors.f_2 field, Object value) {
                return super.setField(field, value);
            }

            @Override
            public Builder clearField(Descriptors.f_2 field) {
                return super.clearField(field);
            }

            @Override
            public d1_2.a_2 clearOneof(Descriptors.j_2 oneof) {
                return clearOneof_2(oneof);
            }

            @Override
            public Builder clearOneof_2(Descriptors.j_2 oneof) {
                return super.clearOneof_2(oneof);
            }

            @Override
            public d1_2.a_2 setRepeatedField(Descriptors.f_2 field, int index, Object value) {
                return setRepeatedField_2(field, index, value);
            }

            @Override
            public Builder setRepeatedField_2(Descriptors.f_2 field, int index, Object value) {
                return super.setRepeatedField_2(field, index, value);
            }

            @Override
            public Builder addRepeatedField(Descriptors.f_2 field, Object value) {
                return (Builder) super.addRepeatedField(field, value);
            }

            @Override
            public final Builder setUnknownFields(m2_2 unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public d1_2.a_2 mergeUnknownFields(m2_2 unknownFields) {
                return mergeUnknownFields_2(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields_2(m2_2 unknownFields) {
                return super.mergeUnknownFields_2(unknownFields);
            }

            /**
             * A SigningOutput gets the typed merge; any other message goes to the base class's
             * generic merge.
             */
            @Override
            public Builder mergeFrom(d1_2 other) {
                if (other instanceof SigningOutput) {
                    return this.mergeFrom((SigningOutput) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(SigningOutput other) {
                // Merging the default instance returns at once, with no onChanged call.
                if (other == SigningOutput.getDefaultInstance()) {
                    return this;
                }
                // An empty string in the other message is not copied, so merging never clears a
                // value already set on this builder.
                if (!other.getJsonEncoded().isEmpty()) {
                    this.jsonEncoded_ = other.jsonEncoded_;
                    this.onChanged();
                }
                // Unknown fields are always merged, and onChanged runs again.
                this.mergeUnknownFields_2(other.unknownFields);
                this.onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public com.google.protobuf.b_2.a_2 mergeFrom_8(n_2 input, y_2 extensionRegistry) throws IOException {
                return mergeFrom_12(input, extensionRegistry);
            }

            @Override
            public d1_2.a_2 mergeFrom(n_2 input, y_2 extensionRegistry) throws IOException {
                return mergeFrom_12(input, extensionRegistry);
            }

            /**
             * Parses into a separate message and merges it. On failure, the object taken from
             * e.a() is merged in the finally block before e.m() propagates.
             */
            @Override
            public Builder mergeFrom_12(n_2 input, y_2 extensionRegistry) throws IOException {
                SigningOutput parsedMessage = null;
                try {
                    parsedMessage = (SigningOutput) SigningOutput.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (SigningOutput) e.a();
                    throw e.m();
                } finally {
                    if (parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }

                }
                return this;
            }

            /**
             * Same lazy conversion as the message getter, caching the String in the builder's
             * field.
             */
            @Override
            public String getJsonEncoded() {
                Object ref = this.jsonEncoded_;
                if (!(ref instanceof String)) {
                    m_2 bs = (m_2) ref;
                    String s = bs.P();
                    this.jsonEncoded_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * A null throws and leaves the field as it was; otherwise the String is stored as
             * given.
             */
            public Builder setJsonEncoded(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.jsonEncoded_ = value;
                    this.onChanged();
                    return this;
                }
            }

            @Override
            public m_2 getJsonEncodedBytes() {
                Object ref = this.jsonEncoded_;
                if (ref instanceof String) {
                    m_2 b = m_2.s((String) ref);

                    this.jsonEncoded_ = b;
                    return b;
                } else {
                    return (m_2) ref;
                }
            }

            /**
             * checkByteStringIsUtf8 runs before the assignment, so a rejected value never replaces
             * jsonEncoded_.
             */
            public Builder setJsonEncodedBytes(m_2 value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    com.google.protobuf.b_2.checkByteStringIsUtf8(value);
                    this.jsonEncoded_ = value;
                    this.onChanged();
                    return this;
                }
            }

            /**
             * Restores the default message's empty value.
             */
            public Builder clearJsonEncoded() {
                this.jsonEncoded_ = SigningOutput.getDefaultInstance().getJsonEncoded();
                this.onChanged();
                return this;
            }

            @Override
            protected k0_2.f_2 internalGetFieldAccessorTable() {
                return Bravo.internal_static_TW_Bravo_Proto_SigningOutput_fieldAccessorTable.e(SigningOutput.class, Builder.class);
            }
        }
    }

    /**
     * Built by g_2.t from the given string array and an empty dependency array. Static
     * initializers run in textual order, so this field must be set before the static block below
     * calls getDescriptor().
     */
    private static Descriptors.g_2 descriptor = Descriptors.g_2.t(new String[]{""}, new Descriptors.g_2[0]);
    /**
     * Final fields assigned only in the static block; the nested classes read them whenever they
     * need their descriptor or accessor table.
     */
    private static final Descriptors.b_2 internal_static_TW_Bravo_Proto_SigningInput_descriptor;
    private static final k0_2.f_2 internal_static_TW_Bravo_Proto_SigningInput_fieldAccessorTable;
    private static final Descriptors.b_2 internal_static_TW_Bravo_Proto_SigningOutput_descriptor;
    private static final k0_2.f_2 internal_static_TW_Bravo_Proto_SigningOutput_fieldAccessorTable;

    public static Descriptors.g_2 getDescriptor() {
        return descriptor;
    }

    static {
        // Position 0 of getDescriptor().o() is cast for SigningInput and position 1 for
        // SigningOutput, so these indexes must follow the order of that list.
        internal_static_TW_Bravo_Proto_SigningInput_descriptor = (Descriptors.b_2) getDescriptor().o().get(0);
        // Names are listed in the same order as the field-number constants 1 through 9. The table
        // pairs them with the descriptor, so reordering one without the other would mismatch
        // reflective access.
        String[] SigningInputFieldNames = new String[]{"ChainId", "Sender", "Recipient", "Amount", "Testnet", "Memo", "ReferenceBlockId", "ReferenceBlockTime", "PrivateKey"};
        internal_static_TW_Bravo_Proto_SigningInput_fieldAccessorTable = new k0_2.f_2(Bravo.internal_static_TW_Bravo_Proto_SigningInput_descriptor, SigningInputFieldNames);
        internal_static_TW_Bravo_Proto_SigningOutput_descriptor = (Descriptors.b_2) getDescriptor().o().get(1);
        // Single name for SigningOutput's only field, number 1, in the same naming style as the
        // input table.
        String[] SigningOutputFieldNames = new String[]{"JsonEncoded"};
        internal_static_TW_Bravo_Proto_SigningOutput_fieldAccessorTable = new k0_2.f_2(Bravo.internal_static_TW_Bravo_Proto_SigningOutput_descriptor, SigningOutputFieldNames);
    }
}
