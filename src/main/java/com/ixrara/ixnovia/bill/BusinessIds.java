/*
 * Value holder that ties a business id to a ShanghaiSmsChecker, together with either two integer
 * codes or an owner id. The constructor used decides which getters return null: the code form
 * leaves ownerId null, and the owner form leaves both codes null.
 */
package com.ixrara.ixnovia.bill;

class BusinessIds {

    final ShanghaiSmsChecker manager;
    private Long bizId;
    private Long ownerId;
    private Integer firstCode;
    private Integer secondCode;

    public BusinessIds(ShanghaiSmsChecker shanghaiSmsChecker, Integer bizCode, Integer ownerCode, Long bizId) {
        this.manager = shanghaiSmsChecker;
        this.bizId = bizId;
        firstCode = bizCode;
        secondCode = ownerCode;
    }

    public BusinessIds(ShanghaiSmsChecker shanghaiSmsChecker, Long ownerId, Long bizId) {
        manager = shanghaiSmsChecker;
        this.ownerId = ownerId;
        this.bizId = bizId;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public Long getBizId() {
        return bizId;
    }

    public Integer getFirstCode() {
        return firstCode;
    }

    public Integer getSecondCode() {
        return secondCode;
    }
}
