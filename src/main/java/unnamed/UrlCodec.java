package unnamed;

import java.io.ByteArrayOutputStream;

public final class UrlCodec {
   public static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};

   private static boolean isUnreservedChar(int b) {
      if ((b < 97 || b > 122) && (b < 65 || b > 90) && (b < 48 || b > 57)) {
         switch(b) {
            case 32:
            case 42:
            case 45:
            case 46:
            case 95:
               return true;
            default:
               return false;
         }
      } else {
         return true;
      }
   }

   public static final String urlEncode(String input) {
      if (input == null) {
         return null;
      } else {
         byte[] inBytes = input.getBytes();
         ByteArrayOutputStream bos = new ByteArrayOutputStream();

         for(int i = 0; i < inBytes.length; ++i) {
            int c;
            if ((c = inBytes[i]) < 0) {
               c += 256;
            }

            if (isUnreservedChar(c)) {
               if (c == 32) {
                  c = 43;
               }

               bos.write(c);
            } else {
               bos.write(37);
               char high = Character.toUpperCase(toDigitChar(c >> 4 & 15, 16));
               char low = Character.toUpperCase(toDigitChar(c & 15, 16));
               bos.write(high);
               bos.write(low);
            }
         }

         return bos.toString();
      }
   }

   public static final String urlDecode(String input) {
      if (input == null) {
         return null;
      } else {
         byte[] inBytes = input.getBytes();
         ByteArrayOutputStream bos = new ByteArrayOutputStream();

         for(int i = 0; i < inBytes.length; ++i) {
            byte b = inBytes[i];
            if (b == 43) {
               bos.write(32);
            } else if (b == 37) {
               if (i + 2 >= inBytes.length) {
                  throw new RuntimeException("Invalid URL encoding");
               }
               ++i;
               int high;
               high = Character.digit((char)inBytes[i], 16);
               ++i;
               int low;
               low = Character.digit((char)inBytes[i], 16);
               if (high == -1 || low == -1) {
                  throw new RuntimeException("Invalid URL encoding");
               }

               bos.write((char)((high << 4) + low));
            } else {
               bos.write(b);
            }
         }

         return bos.toString();
      }
   }

   private static char toDigitChar(int digit, int radix) {
      if (radix >= 2 && radix <= 36) {
         return digit >= 0 && digit < radix ? HEX_DIGITS[digit] : '\u0000';
      } else {
         return '\u0000';
      }
   }
}
