/*
 * Hashes a string set to lowercase MD5 hex regardless of iteration order. Entries are sorted and
 * each is followed by a comma, so the set of b and a hashes the text a,b, encoded in the platform
 * default charset.
 */
package speech.sdk;

import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SetDigestUtils {

    public static String hashStringSet(Set<String> set) {
        List<String> list = new ArrayList<>(set);
        Collections.sort(list);
        StringBuilder sb = new StringBuilder();
        for (String str : list) {
            sb.append(str);
            sb.append(",");
        }

        Hasher hash = Hashing.md5().newHasher();
        hash.putBytes(sb.toString().getBytes());
        return hash.hash().toString();
    }

}
