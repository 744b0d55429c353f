package app.callback;

import com.dalraria.entity.UpgradeNoticeDto;

/**
 * Receives the server's maintenance (upgrade) notice; isUpgrading tells whether the maintenance
 * is already under way.
 */
public interface LoginListener {
    void onUpgradeNotice(UpgradeNoticeDto notice, boolean isUpgrading);
}
