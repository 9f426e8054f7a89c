/*
 * Turns a software base type from the system model into one of the ASRDataType values, and checks
 * a given bit size against it. getEncoding picks an Encoding constant. Variable-length types,
 * recognised by their category or by having a maximum size, become UINT8_DYN. Types with an
 * encoding string go through a lookup table, and types without one default to UNSIGNED. An
 * encoding string not in the table makes getEncoding return null, which every public method treats
 * as unsupported. The chosen constant then supplies the bit size, the supported and consistent
 * length ranges, and the resulting data type.
 */
package lorlara.tresos.configurators.internal.transformer.helpers.asr40;

import lorlara.tresos.configurators.internal.tool.adaptors.SystemModelAdaptor;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tresosdb.api.model.v2.commonstructure.basetypes.ISwBaseType;

import java.util.LinkedHashMap;
import java.util.Optional;

public class DataTypeInfoCollector {

    /**
     * These are the keys of SWBASETYPE_ENCODING_TO_ENCODING; the six text encodings all map to
     * UINT8_N.
     */
    public static final String ENCODING_BOOLEAN = "BOOLEAN";
    public static final String ENCODING_IEEE754 = "IEEE754";
    public static final String ENCODING_2C = "2C";
    public static final String ENCODING_NONE = "NONE";
    public static final String ENCODING_ISO_8859_1 = "ISO-8859-1";
    public static final String ENCODING_ISO_8859_2 = "ISO-8859-2";
    public static final String ENCODING_WINDOWS_1252 = "WINDOWS-1252";
    public static final String ENCODING_UTF_8 = "UTF-8";
    public static final String ENCODING_UTF_16 = "UTF-16";
    public static final String ENCODING_UCS_2 = "UCS-2";
    
    /**
     * This category alone selects UINT8_DYN in getEncoding, even when the type has no maximum
     * size.
     */
    public static final String CATEGORY_VARIABLE_LENGTH = "VARIABLE_LENGTH";
    
	public static enum ASRDataType {
		
		BOOLEAN,
		SINT16,
		SINT32,
		SINT64,
		SINT8,
		UINT16,
		UINT32,
		UINT64,
		UINT8,
		UINT8_N,
		UINT8_DYN,
		FLOAT32,
		FLOAT64
	}
	
	/**
	 * A constant that does not override a method uses the defaults at the end of the body. Those
	 * defaults take the base type size as the bit size, accept any positive length, and make
	 * consistency the same as support.
	 */
	public static enum Encoding {
		
		BOOLEAN {
			@Override
			public ASRDataType getASRDataType(final long bitlen) {
				return ASRDataType.BOOLEAN;
			}
			
			@Override
			public boolean isBitSizeConsistent(final long bitlen) {
				return true;
			}
			
			@Override
			public boolean isBitSizeSupported(final long bitlen) {
				return true;
			}
		},
		
		IEEE754 {
			@Override
            public ASRDataType getASRDataType(final long bitlen) {
			    // Any length other than 32 gives FLOAT64, but the outer getASRDataType calls this
			    // only after isBitSizeSupported has accepted 32 or 64.
			    return bitlen == 32 ? ASRDataType.FLOAT32 : ASRDataType.FLOAT64;
			}
			
			@Override
			public boolean isBitSizeSupported(final long bitlen) {
				return bitlen == 32 || bitlen == 64;
			}			
		},
		
		SIGNED {
			@Override
			public ASRDataType getASRDataType(final long bitlen) {
				return this.getASRDataTypeForSignAndBitLength(true, bitlen);
			}
			
			@Override
			public boolean isBitSizeSupported(final long bitlen) {
				return bitlen > 0 && bitlen <= 64;
			}
			
			@Override
			public boolean isBitSizeConsistent(final long bitlen) {
				// A one-bit signed length is supported but not consistent, because getASRDataType
				// would map it to BOOLEAN through the sign-and-length table.
				return bitlen > 1 && bitlen <= 64;
			}
		},
		
		UNSIGNED {
			@Override
			public ASRDataType getASRDataType(final long bitlen) {
				return this.getASRDataTypeForSignAndBitLength(false, bitlen);
			}
			
			@Override
			public boolean isBitSizeSupported(final long bitlen) {
				return bitlen > 0 && bitlen <= 64;
			}
		},
		
		UINT8_N {
			@Override
			public ASRDataType getASRDataType(final long bitlen) {
				// The length plays no part here, and the default checks accept any positive
				// length.
				return ASRDataType.UINT8_N;
			}	
		},
		
		UINT8_DYN {
			@Override
			public ASRDataType getASRDataType(final long bitlen) {
				return ASRDataType.UINT8_DYN;
			}	
			
			@Override
			public Long getBitSize(final ISwBaseType swBaseType) {
			    // Uses the maximum size, the same attribute getEncoding tests. A type chosen only
			    // by its category may lack one, and the result is then null.
			    final Optional<Long> optMaxBaseTypeSize = SystemModelAdaptor.getMaxBaseTypeSize(swBaseType);
				return optMaxBaseTypeSize.orElse(null);				
			}
			
			// Every length passes, including the -1 that the outer getASRDataType uses for a
			// missing length.
			@Override
			public boolean isBitSizeSupported(final long bitlen) {
				return true;
			}
			
			@Override
			public boolean isBitSizeConsistent(final long bitlen) {
				return this.isBitSizeSupported(bitlen);
			}
		};

		/**
		 * Used only when the base type carries no encoding attribute at all.
		 */
		private static final Encoding ENCODING_DEFAULT = UNSIGNED;
		
		public abstract ASRDataType getASRDataType(final long bitlen);
		
		private static final LinkedHashMap<String, Encoding> SWBASETYPE_ENCODING_TO_ENCODING = getBaseTypeEncodingToEncodingMap();
		private static LinkedHashMap<String, Encoding> getBaseTypeEncodingToEncodingMap() {
			final LinkedHashMap<String, Encoding> ret = new LinkedHashMap<>();
			ret.put(ENCODING_BOOLEAN, BOOLEAN);
			ret.put(ENCODING_IEEE754, IEEE754);
			ret.put(ENCODING_2C, SIGNED);
			ret.put(ENCODING_NONE, UNSIGNED);
			ret.put(ENCODING_ISO_8859_1, UINT8_N);
			ret.put(ENCODING_ISO_8859_2, UINT8_N);
			ret.put(ENCODING_WINDOWS_1252, UINT8_N);
			ret.put(ENCODING_UTF_8, UINT8_N);
			ret.put(ENCODING_UTF_16, UINT8_N);
			ret.put(ENCODING_UCS_2, UINT8_N);
			return ret;
		}
		
		/**
		 * Keys pair the signedness with the length rounded by getDataTypeBitLengthFor, so only the
		 * lengths 1, 8, 16, 32 and 64 occur. One bit maps to BOOLEAN whether signed or not.
		 */
		private static final LinkedHashMap<Pair<Boolean, Long>, ASRDataType> SIGNANDREQBYTES_TO_ENCODING = getSignAndReqBitsToIntegralEncodingMap();
		private static LinkedHashMap<Pair<Boolean, Long>, ASRDataType> getSignAndReqBitsToIntegralEncodingMap() {
			final LinkedHashMap<Pair<Boolean, Long>, ASRDataType> ret = new LinkedHashMap<>();
			ret.put(new Pair<Boolean, Long>(Boolean.TRUE, 1L), ASRDataType.BOOLEAN);

			ret.put(new Pair<Boolean, Long>(Boolean.TRUE, 8L), ASRDataType.SINT8);
			ret.put(new Pair<Boolean, Long>(Boolean.TRUE, 16L), ASRDataType.SINT16);
			ret.put(new Pair<Boolean, Long>(Boolean.TRUE, 32L), ASRDataType.SINT32);
			ret.put(new Pair<Boolean, Long>(Boolean.TRUE, 64L), ASRDataType.SINT64);

			ret.put(new Pair<Boolean, Long>(Boolean.FALSE, 1L), ASRDataType.BOOLEAN);
			ret.put(new Pair<Boolean, Long>(Boolean.FALSE, 8L), ASRDataType.UINT8);
			ret.put(new Pair<Boolean, Long>(Boolean.FALSE, 16L), ASRDataType.UINT16);
			ret.put(new Pair<Boolean, Long>(Boolean.FALSE, 32L), ASRDataType.UINT32);
			ret.put(new Pair<Boolean, Long>(Boolean.FALSE, 64L), ASRDataType.UINT64);
			
			return ret;
		}
		
		protected ASRDataType getASRDataTypeForSignAndBitLength(final boolean isSigned,
																final long bitlen) {
			return SIGNANDREQBYTES_TO_ENCODING.get(
					new Pair<Boolean, Long>(isSigned, getDataTypeBitLengthFor(bitlen)));			
		}
		
		private long getDataTypeBitLengthFor(final long minBitLen) {
			// Rounds up: a length of 1 or less stays 1, and anything larger starts at 8 and
			// doubles until it reaches the length. Examples: 12 gives 16, 33 gives 64, 8 gives 8.
			// Lengths above 64 never reach the table from the outer getASRDataType, because the
			// SIGNED and UNSIGNED support checks stop at 64.
			long bitLength = 1L;
			if (minBitLen > bitLength) {
				bitLength = 8L;
				while (bitLength < minBitLen) {
					bitLength *= 2;
				}
			}
			return bitLength;
		}
		
		public Long getBitSize(final ISwBaseType swBaseType) {
			final Optional<Long> optSwBaseTypeSize = SystemModelAdaptor.getBaseTypeSize(swBaseType);
			return optSwBaseTypeSize.isPresent() ? optSwBaseTypeSize.get() : null;
		}
		
		public boolean isBitSizeSupported(final long bitlen) {
			return bitlen > 0;
		}
		
		public boolean isBitSizeConsistent(final long bitlen) {
			return this.isBitSizeSupported(bitlen);
		}
	}
		
    public static ASRDataType getASRDataType(final ISwBaseType baseType,
    		                                 final Long bitLen) {
		ASRDataType ret = null;    
		final Encoding encoding = getEncoding(baseType);
		// A missing length becomes -1. Every encoding except BOOLEAN and UINT8_DYN rejects -1, so
		// for the others the result is null.
		final long len = bitLen != null ? bitLen.longValue() : -1;  
		if (encoding != null && encoding.isBitSizeSupported(len)) {
			ret = encoding.getASRDataType(len);
		}		 
		return ret;
    }
	
	// not all the functions are perfectly covering all the possibilities that can be defined into the system descriptory
	private static Encoding getEncoding(final ISwBaseType baseType) {		
		Encoding encoding = null;		
		// The mere presence of a maximum size selects UINT8_DYN, just as the variable-length
		// category does.
		final Optional<Long> optMaxBaseTypeSize = SystemModelAdaptor.getMaxBaseTypeSize(baseType);
		// In addition to containing the attribute category with the value VARIABLE_LENGTH, specific sub-types of Variable Length SW
		// Base Types carry an additional attribute maxBitLength containing the maximum length of the data type’s instances in
		// bits (for Fixed-Point Arithmetic Numbers, the sum of the integral length and the fractional length).
		if (CATEGORY_VARIABLE_LENGTH.equals(baseType.getCategory()) || optMaxBaseTypeSize.isPresent()) {
			encoding = Encoding.UINT8_DYN;
		} else {
			// When present, this attribute uniquely identifies the binary encoding of this base type. It can be
			// either a standardized or custom name
			//     "BOOLEAN|IEEE754|2C|NONE|ISO-8859-1|ISO-8859-2|WINDOWS-1252|UTF-8|UTF-16|UTF-16BE|UCS-2"
			final Optional<String> optBaseTypeEncoding = SystemModelAdaptor.getBaseTypeEncoding(baseType);
			if (optBaseTypeEncoding.isPresent()) {
				// An encoding string that is not in the table, such as a custom name, leaves the
				// result null.
				encoding = Encoding.SWBASETYPE_ENCODING_TO_ENCODING.get(optBaseTypeEncoding.get());				
			} else {
				encoding = Encoding.ENCODING_DEFAULT;	
			}
		}
		return encoding;
	}
	
	public static boolean isEncodingSupported(final ISwBaseType swBaseType) {
		// Each public helper calls getEncoding again, so the model is queried on every call.
		return getEncoding(swBaseType) != null;
	}
	
	public static Long getBitSize(final ISwBaseType swBaseType) {
		// Null when the encoding is unknown or when the model gives no size for the chosen
		// encoding.
		final Encoding encoding = getEncoding(swBaseType);
		return encoding != null ? encoding.getBitSize(swBaseType) : null;
	}
	
	public static boolean isBitSizeSupported(final ISwBaseType swBaseType, 
			                                 final long bitsize) {
		final Encoding encoding = getEncoding(swBaseType);
		return encoding != null ? encoding.isBitSizeSupported(bitsize) : false;
	}
	
	public static boolean isBitSizeConsistent(final ISwBaseType swBaseType, 
                                              final long bitsize) {
		// Differs from isBitSizeSupported only for SIGNED, which also rejects a length of one.
		final Encoding encoding = getEncoding(swBaseType);
		return encoding != null ? encoding.isBitSizeConsistent(bitsize) : false;
	}
}
