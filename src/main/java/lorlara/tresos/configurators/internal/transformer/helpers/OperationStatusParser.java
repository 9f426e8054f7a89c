package lorlara.tresos.configurators.internal.transformer.helpers;

import lorlara.tresos.lib2.api.log.APIOperationStatus;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Helper class for parsing operation status objects to extract information.
 */
public class OperationStatusParser {
    private static final String TOKEN_SPLITTER = "\\s"; //$NON-NLS-1$
    private static final char ASR_PATH_SEPRARATOR = '/';

    private OperationStatusParser() {

    }

    /**
     * Extracts the text contained in an operation status message and returns as a list of strings.
     *
     * @param opStati
     *            status objects to parse
     * @param tokenIndices
     *            relevant tokens to construct the list of strings from
     * @param opStatusCode
     *            the operation status code to check depending on the transformer status
     * @return map of messages and lists of strings that correspond to the given list of token indices
     */
    public static Map<APIOperationStatus, List<String>> getOpStatusTokenListMap(Collection<? extends Object> opStati,
            List<Integer> tokenIndices, String opStatusCode) {
        Map<APIOperationStatus, List<String>> opStatusTokenListMap = new LinkedHashMap<APIOperationStatus, List<String>>();

        for (Object stat : opStati) {
            if (stat instanceof APIOperationStatus) {
                APIOperationStatus apiOpStatus = (APIOperationStatus) stat;

                if (apiOpStatus.getCode().equals(opStatusCode)) {
                    String messageText = apiOpStatus.getMessage(true);
                    String[] tokens = messageText.split(TOKEN_SPLITTER);
                    List<String> tokenList = new LinkedList<String>();

                    for (Integer idx : tokenIndices) {
                        tokenList.add(tokens[idx]);
                    }

                    opStatusTokenListMap.put(apiOpStatus, tokenList);
                }
            }
        }

        return opStatusTokenListMap;
    }

    /**
     * Find the common path of the entities given in the list.
     *
     * @param paths
     *            the entities given in a list
     * @return the common path assuming AUTOSAR_ paths
     */
    public static String getCommonPath(List<String> paths) {
        Iterator<String> it = paths.iterator();
        String commonPath = it.next();
        while (it.hasNext()) {
            commonPath = getLongestCommonSubstring(commonPath, it.next());
        }
        return commonPath.substring(0, commonPath.lastIndexOf(ASR_PATH_SEPRARATOR) + 1);
    }

    private static String getLongestCommonSubstring(String string1, String string2) {
        String longerString = string1.length() >= string2.length() ? string1 : string2;
        String shorterString = string1.length() >= string2.length() ? string2 : string1;

        String ret = shorterString;

        if (!longerString.startsWith(shorterString)) {
            for (int i = 0; i < shorterString.length(); i++) {
                if (shorterString.charAt(i) != longerString.charAt(i)) {
                    ret = shorterString.substring(0, i);
                    break;
                }
            }
        }

        return ret;
    }
}
