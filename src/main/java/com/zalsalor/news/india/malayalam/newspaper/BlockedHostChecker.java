package com.zalsalor.news.india.malayalam.newspaper;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

/**
 * Tells whether a url goes to an ad host: one on the list in the asset adhosts.txt (one host a
 * line), or a sub-domain of one.
 */
public class BlockedHostChecker {
    private final Set<String> hosts = new HashSet<>();

    public BlockedHostChecker(Context context) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open("adhosts.txt")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim().toLowerCase();
                if (!line.isEmpty())
                    hosts.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isBlocked(String url) {
        String host = Uri.parse(url).getHost();
        if (host != null)
            host = host.toLowerCase();
        // Checks the host, then each domain above it: ads.example.com, then example.com, then com.
        while (host != null) {
            if (hosts.contains(host))
                return true;
            int dot = host.indexOf('.');
            host = dot < 0 ? null : host.substring(dot + 1);
        }
        return false;
    }
}
