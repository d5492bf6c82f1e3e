/*
 * Publishes A/B regions to the store. pre and online load the regions for the context ids and
 * write each one's publish string under group root, scene name and region name. They then set the
 * status for all ids in a single call. Only the root flag passed to AbTestZkPathBuilder differs
 * between the two steps. The other lifecycle steps do nothing.
 */
package com.brivazo.algo.taichi.admin.service.abtest.service.publish;

import com.brivazo.algo.taichi.abtest.core.store.AbTestZkPathBuilder;
import com.brivazo.algo.taichi.abtest.core.store.ZkStoreUtil;
import com.brivazo.algo.taichi.admin.service.abtest.entity.AbTestRegion;
import com.brivazo.algo.taichi.admin.service.abtest.service.RegionService;
import com.brivazo.algo.taichi.admin.service.common.publish.PublishAction;
import com.brivazo.algo.taichi.admin.service.common.publish.PublishContext;
import com.brivazo.algo.taichi.admin.service.common.publish.constant.StatusEnum;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AbRegionPublishAction implements PublishAction {

    @Autowired
    private RegionService regionService;

    @Override
    public void before(PublishContext context) {

    }

    @Override
    public void pre(PublishContext context) {
        List<AbTestRegion> abTestRegions = regionService.searchAbTestRegion(context.fetchListIds());
        abTestRegions.forEach(region -> {
            AbTestZkPathBuilder preAbTestZkPathBuilder = new AbTestZkPathBuilder(region.getGroupName(), false);
            String preRootPath = preAbTestZkPathBuilder.getRootPath();
            // For root R, scene "s1" and region "r1" the path is "R/s1/r1".
            String path = String.format("%s/%s/%s",preRootPath, region.getSceneName(), region.getName());
            ZkStoreUtil.getZkStoreUtil().write(path, region.toPublishString());
        });
        // The status update runs once, after the loop, with the context ids rather than the
        // regions found. If any write throws, no region is marked PRE, and ids that matched no
        // region are still passed to the update.
        regionService.updateRegionStatus(context.fetchListIds(), StatusEnum.PRE);
    }

    @Override
    public void evaluate(PublishContext context) {

    }

    @Override
    public void online(PublishContext context) {
        List<AbTestRegion> abTestRegions = regionService.searchAbTestRegion(context.fetchListIds());
        abTestRegions.forEach(region -> {
            // true selects the online root, kept apart from the pre copy.
            AbTestZkPathBuilder onlineAbTestZkPathBuilder = new AbTestZkPathBuilder(region.getGroupName(), true);
            String onlineRootPath = onlineAbTestZkPathBuilder.getRootPath();
            String path = String.format("%s/%s/%s",onlineRootPath, region.getSceneName(), region.getName());
            ZkStoreUtil.getZkStoreUtil().write(path, region.toPublishString());
        });
        // As in pre, status is set once for all ids after every region is written.
        regionService.updateRegionStatus(context.fetchListIds(), StatusEnum.ONLINE);
    }

    @Override
    public void cancel(PublishContext context) {

    }

    @Override
    public void after(PublishContext context) {

    }
}
