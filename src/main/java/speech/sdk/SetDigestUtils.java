package speech.sdk;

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

        Hash hash = HashFactory.create().newHasher();
        hash.update(sb.toString().getBytes());
        return hash.digest().toString();
    }

}
