/*
 * Encodes bytes as standard Base64 text with '=' padding, walking the input once with a three-step
 * state that tracks the position within each 3-byte group.
 */
package org.quarolio.MsgConnectME.MCSock;

class MCBase64Codec {
 	public static String encode(byte [] input) {
   	char [] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
   	StringBuffer encoded = new StringBuffer();
   	char prev = 0;
   	int state = 0;
   	for (int i = 0 ; i < input.length ; ++i) {
   		char current = (char)input[i]; 
   		// Each 3-byte group emits four characters, mixing leftover low bits of prev with the top
   		// bits of current; setting state to -1 lets the increment restart it at 0.
   		switch (state) {
   		case 0:
   			encoded.append(alphabet[(current & 0xfc) >> 2]);
   			break;
   		case 1:
   			encoded.append(alphabet[(prev & 0x03) << 4 ^ (current & 0xf0) >> 4]);
   			break;
   		case 2:
   			encoded.append(alphabet[(prev & 0x0f) << 2 ^ (current & 0xc0) >> 6]);
          	encoded.append(alphabet[current & 0x3f]);
          	state = -1;
          	break;   			
   		}
   		++state;
   		prev = current;
   	}
   	// finalize
   	switch (state) {
   		case 1:
   	        encoded.append(alphabet[(prev & 0x03) << 4]);
   	     	encoded.append('=');
   	     	encoded.append('=');
   	     	break;
   		case 2:
   	        encoded.append(alphabet[(prev & 0x0f) << 2]);
   	     	encoded.append('=');
   	     	break;
   	}
 		return encoded.toString();
   }
}
