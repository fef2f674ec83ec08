/**
 * All level state is static, so only one level is held at a time.
 */
public final class GameLevel implements GameFonts
{
    private static SpriteSheet sprites[]=GameCanvas2.screens;
    static int GAME_HEIGHT,GAME_WIDTH;
    static int cameraY2;
    private static byte noiseData[]=new byte[256];
    private static int streamDelay;
    static private byte terrainMap[][],itemData2[][],itemData[][];
    static private short eventMap[][];
    static private int actorData[][]=new int[32][7];
    static private int TILES_WIDTH,TILES_HEIGHT,TILES_OFS,TILES_HEIGHT_;
    static private int selectedActor;
    static private int direction;
    /**
     * 64 slots of 31 ints each. Field 3 links to the next slot and -1 ends a list; lastActor and
     * activeActors are the two list heads.
     */
    static private int actors[][]=new int[64][31],lastActor,activeActors;
    static private int actor;
    static private short currentTile;
    static private short inactiveCount[]=new short[16];
    /**
     * Three regions, each stored as x0,y0,x1,y1. An x0 of -1 marks an empty slot.
     */
    static private short pendingUpdates[][]=new short[3][4];
    static private boolean isCollidePlayer;
    static private int ofsPingPong;
    static private ItemList candidateListA,candidateListB;
    static private int ORDER[];
    static private boolean processed[];
    // Explosion around an actor: hits tiles and nearby actors
    private static void checkActorCollide(int targetIdx)
    {
        int sourceActor[]=actors[targetIdx];
        if(actors[targetIdx][0]!=15){
            actors[targetIdx][9]|=1;
        }
        // The position is read before releaseActor, so the blast centre does not depend on the
        // released slot.
        int cx=sourceActor[4];
        int cy=sourceActor[5];
        releaseActor(targetIdx);
        GameFX.addParticle(7,cx,cy-2048,0,0);
        GameCanvas2.playSound(19);
        // Subtraction binds before the shift. 6144 is one and a half tiles, so with cx=20480 (tile
        // 5) columns 3 to 6 are hit, clamped to the map.
        int minX=cx-6144>>12;
        int maxX=cx+6144>>12;
        if(minX<0){minX=0;}
        if(maxX>=TILES_WIDTH){
            maxX=TILES_WIDTH-1;
        }
        int sy=cy>>12;
        for(int y=sy-1;y<=sy+1;y++){
            if(y<0){continue;}
            if(y>=TILES_HEIGHT){continue;}
            for(int x=minX;x<=maxX;x++){
                short tileAtt=eventMap[x][y];
                if((tileAtt&0x860)!=0){
                    byte item=itemData[x][y];
                    // A set high bit makes the byte negative, which marks no item. Skipping it
                    // keeps actorData from being indexed with it.
                    if((item&0x80)!=0){continue;}
                    addFX(item,cx,cy,tileAtt&0x860);
                    itemSet(item,true);
                    actorData[item][0]&=~1;
                }
            }
        }
        // The actor check covers a square of ±6144 around the centre. It only reaches actors
        // flagged 0x10000000 that are in a state below 30.
        for(int ae=lastActor;ae!=-1;ae=actors[ae][3]){
            if(targetIdx==ae){continue;}
            if((actors[ae][9]&0x10000000)==0){continue;}
            if(actors[ae][2]<30){
                int dx=actors[ae][4]-cx;
                if(dx>-6144&&dx<6144){
                    int dy=actors[ae][5]-cy;
                    if(dy>-6144&&dy<6144){
                        switch(actors[ae][0]){
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                                actorSetState(ae,30,16);
                                break;
                            case 15:
                                actorSetState(ae,30,1);
                                break;
                            case 17:
                            case 18:
                            case 19:
                                actors[ae][9]|=0x10000;
                                actors[ae][6]=0;
                                break;
                            default:
                                killActor(ae);
                                break;
                        }
                    }
                }
            }
        }
    }
    /**
     * Drops the actor in steps of 256 until it is inside a tile with any of bits 0x61, then lifts
     * it until it is clear, leaving it on that surface. If nothing is found, it stops one step
     * above TILES_HEIGHT_. An actor that starts inside such a tile is only lifted.
     */
    private static void movePlayerPlacement(int targetActorIdx)
    {
        int target[]=actors[targetActorIdx];
        do{
            if((getPropertiesAt(target[4],target[5])&0x61)!=0){
                // getPropertiesAt clamps to row 0, so without the y<0 break a solid top row would
                // keep this loop stepping upward forever.
                while((getPropertiesAt(target[4],target[5])&0x61)!=0){
                    target[5]-=256;
                    if(target[5]<0){break;}
                }
                return;
            }
            target[5]+=256;
        }while(target[5]<TILES_HEIGHT_);
        target[5]-=256;
    }
    /**
     * Clamps x into [1024, TILES_OFS-1280], then pushes it out of tiles with bit 1 using probes a
     * quarter tile to either side. The right-hand push runs last and wins.
     */
    private static void processPlayerXBoundaryVsTiles(int targetActorIdx)
    {
        int target[]=actors[targetActorIdx];
        if(target[4]<1024){
            target[4]=1024;
        }else if(target[4]>=TILES_OFS-1024){
            target[4]=TILES_OFS-1024-256;
        }
        while((getPropertiesAt(target[4]-1024,target[5])&1)!=0){
            target[4]+=256;
        }
        while((getPropertiesAt(target[4]+1024,target[5])&1)!=0){
            target[4]-=256;
        }
    }
    /**
     * Off-map coordinates read the nearest edge tile, so the border acts as if it extends outward.
     * getItemAt returns -1 instead.
     */
    private static short getPropertiesAt(int x,int y)
{
    int cx=x>>12;
    int cy=y>>12;
    if(cx<0){cx=0;}
    if(cx>=TILES_WIDTH){cx=TILES_WIDTH-1;}
    if(cy<0){cy=0;}
    if(cy>=TILES_HEIGHT) {cy=TILES_HEIGHT-1;}
    return eventMap[cx][cy];
}
    /**
     * Returns -1 for positions outside the map, which the high-bit test treats as no item.
     */
    private static byte getItemAt(int x,int y)
{
    int cx=x>>12;
    int cy=y>>12;
    if(cx<0||cx>=TILES_WIDTH){return -1;}
    if(cy<0||cy>=TILES_HEIGHT) {return -1;}
    return itemData[cx][cy];
}
    /**
     * Writes elementNo into the actor's tile and one neighbour: the tile to the left for types 8
     * and 9, otherwise the tile above. Only the actor's own cell is range-checked.
     */
    private static void setTile(int targetActorIdx,int elementNo)
{
    int x=actors[targetActorIdx][4]>>12;
    int y=actors[targetActorIdx][5]>>12;
    if(x<0||y<0||
            x>=eventMap.length||
            y>=eventMap[x].length){return;}
    boolean xmode;
    switch(actors[targetActorIdx][0]){
        case 8:
        case 9:
            xmode=true;
            break;
        default:
            xmode=false;
    }
    eventMap[x][y]=(short)(elementNo);
    if(xmode){
        eventMap[x-1][y]=(short)(elementNo);
    }else{
        eventMap[x][y-1]=(short)(elementNo);
    }
}
    /**
     * Each region is [x0,y0,x1,y1], inclusive, in sixteenths of a tile. A hit consumes the region
     * by setting x0 to -1, so it fires once, and attaches event bit 256<<i (256, 512 or 1024).
     */
    private static void checkPendingEvents(int targetActorIdx)
    {
        int cx=actors[targetActorIdx][4]>>8;
        int cy=actors[targetActorIdx][5]>>8;
        for(int i=0;i<3;i++){
            if(pendingUpdates[i][0]==-1){
                continue; }
            if(cx>=pendingUpdates[i][0]&&cx<=pendingUpdates[i][2]&&
                    cy>=pendingUpdates[i][1]&&cy<=pendingUpdates[i][3]){
                pendingUpdates[i][0]=-1;
                attachActorToEvent(targetActorIdx,(256)<<i);
            }
        }
    }
    /**
     * Same test as checkPendingEvents, but it returns the first matching region index without
     * consuming it, or -1.
     */
    private static int checkPendingColumn(int targetActorIdx)
    {
        int cx=actors[targetActorIdx][4]>>8;
        int cy=actors[targetActorIdx][5]>>8;
        for(int i=0;i<3;i++){
            if(pendingUpdates[i][0]==-1){
                continue;
            }
            if(cx>=pendingUpdates[i][0]&&cx<=pendingUpdates[i][2]&&
                    cy>=pendingUpdates[i][1]&&cy<=pendingUpdates[i][3]){
                return i;
            }
        }
        return -1;
    }
    /**
     * Counts actors per group (field 13) over both lists. The group must be in 0..15.
     */
    private static void setActiveActorStats()
    {
        for(int i=0;i<16;i++){
            inactiveCount[i]=0;
        }
        for(int a=lastActor;a!=-1;a=actors[a][3]){
            inactiveCount[actors[a][13]]++;
        }
        for(int a=activeActors;a!=-1;a=actors[a][3]){
            inactiveCount[actors[a][13]]++;
        }
    }
    private static void performCollisionCheck()
    {
        isCollidePlayer=false;
        int ctarget1=lastActor;
        while(ctarget1!=-1){
            // Actors flagged 0x400 take no part in collisions. The flag is also set on actors
            // removed further down.
            if((actors[ctarget1][9]&0x400)!=0){
                ctarget1=actors[ctarget1][3];
                continue;
            }
            // Starting from the next link visits each unordered pair exactly once.
            for(int ctarget2=actors[ctarget1][3];ctarget2!=-1;ctarget2=actors[ctarget2][3]) {
                if((actors[ctarget2][9]&0x400)!=0){
                    continue;
                }
                int ax=actors[ctarget1][4];
                int ay=actors[ctarget1][5];
                int bx=actors[ctarget2][4];
                int by=actors[ctarget2][5];
                // Addition binds tighter than the shift, so this is (widthA+widthB)<<8. With
                // widths 4 and 6, the centres must be less than 2560 apart horizontally.
                int c2w=GameSetup.ATTACKBOX[actors[ctarget1][0]][0]+GameSetup.ATTACKBOX[actors[ctarget2][0]][0]<<8;
                int aHeight=GameSetup.ATTACKBOX[actors[ctarget1][0]][1]<<8;
                int bHeight=GameSetup.ATTACKBOX[actors[ctarget2][0]][1]<<8;
                // actors in state 8 collide at the position of the actor they hold
                if(actors[ctarget1][2]==8){
                    int ct=actors[ctarget1][16];
                    ax=actors[ct][4];
                    ay=actors[ct][5];
                    c2w+=1280;
                }
                if(actors[ctarget2][2]==8){
                    int ct=actors[ctarget2][16];
                    bx=actors[ct][4];
                    by=actors[ct][5];
                    c2w+=1280;
                }
                int dx=ax-bx;
                if(dx<=-c2w||dx>=c2w){
                    continue;
                }
                // A position marks the actor's bottom and its box extends height units upward.
                // Boxes that only touch do not overlap.
                if(ay<=by-bHeight||by<=ay-aHeight){
                    continue;
                }
                int a,b;
                // The lower type number always becomes a, so each case below only handles pairs
                // whose other type is equal or higher. When the types are equal, ctarget2 becomes
                // a.
                if(actors[ctarget1][0]<actors[ctarget2][0]){
                    a=ctarget1;
                    b=ctarget2;
                }else{
                    a=ctarget2;
                    b=ctarget1;
                }
                int[] actorA=actors[a];
                int[] actorB=actors[b];
                switch(actorA[0]){
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    {
                        int typeB=actorB[0];
                        int attB=actorB[9];
                        // && binds tighter than ||. There is no effect if B is none of types 10,
                        // 28 or 15 and lacks flag 0x800, or if B is in state 6 or 7 without flag
                        // 0x2000000.
                        if(typeB!=10&&typeB!=28&&typeB!=15&&(attB&0x800)==0
                                ||(actorB[2]==6||actorB[2]==7)&&(actorB[9]&0x2000000)==0){
                            break;
                        }
                        actorA[9]|=0x10000;
                        break;
                    }
                    case 7:
                    case 8:
                    case 9:
                        if(actorA[2]==10){
                            int typeB=actorB[0];
                            int attB=actorB[9];
                            if(typeB!=10&&typeB!=15&&(attB&0x800)==0){
                                break;
                            }
                            actorA[9]|=0x1000000;
                        }
                        break;
                    case 10:
                        // Pairs involving type 10 are not resolved here. They are queued in two
                        // parallel lists, with the type 10 actor in B and the other actor in A,
                        // and handled after the pair scan.
                        candidateListB.add(a);
                        candidateListA.add(b);
                        break;
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        switch(actorB[0]){
                            case 15:
                            {
                                int stateB=actorB[2];
                                if(stateB!=0&&stateB!=11){
                                    break;
                                }
                                actorSetState(a,30,18);
                                actorSetState(b,12,7);
                                break;
                            }
                            case 16:
                            case 20:
                            {
                                if(actorA[0]!=13&&actorA[0]!=14||actorA[2]!=0||actorA[17]!=0||actorB[2]!=0){
                                    break;
                                }
                                int dy=ay-by;
                                if(dy<0){dy=-dy;}
                                if(dy<=512){
                                    if(actorA[0]==14){
                                        if(actorB[0]==16){
                                            if(selectedActor==-1){
                                                moveCameraTo(actorA[4],actorA[5],true);
                                            }
                                            actorLink(a,b);
                                            triggerEvent(a,110);
                                            triggerEvent(b,270);
                                        }else if(actorB[0]==20){
                                            if(selectedActor==-1){
                                                moveCameraTo(actorA[4],actorA[5],true);
                                            }
                                            actorLink(a,b);
                                            triggerEvent(b,269);
                                        }else{
                                            actorLink(a,b);
                                        }
                                    }else{
                                        if(selectedActor==-1){
                                            moveCameraTo(actorA[4],actorA[5],true);
                                        }
                                        actorLink(a,b);
                                    }
                                }
                                break;
                            }
                            case 19:
                                if(actorA[0]==14&&actorA[2]==0&&actorB[2]!=8){
                                    actorLink(a,b);
                                    triggerEvent(b,254);
                                }
                                break;
                            case 27:
                            {
                                if(actorA[0]!=13&&actorA[0]!=14||actorA[2]!=0||actorA[10]<=6||actorB[2]!=0){
                                    break;
                                }
                                GameCanvas2.keysChanged&=~0x4004;
                                actorA[29]|=4;
                                actorSetState(b,19,1);
                                actorB[16]=a;
                                break;
                            }
                            case 28:
                                if(actorB[2]==0){
                                    if(actorA[2]!=0&&actorA[2]!=4){
                                        if(actorA[2]==3){
                                            if(actorA[5]>actorB[5]){
                                                actorA[6]=128;
                                                actorA[5]+=512;
                                            }else{
                                                actorA[6]=0;
                                                actorA[5]-=512;
                                            }
                                        }else if(actorA[2]==6){
                                            GameFX.addParticle(7,actorA[4],actorB[5],0,0);
                                            actorSetState(a,30,16);
                                            setAnimation(b,4);
                                            if(actorA[14]!=-1){
                                                dropActor(actorA[14]);
                                            }
                                        }
                                    }else{
                                        // rx is measured relative to A's facing. When it is
                                        // negative, A turns round and B is set to face the
                                        // opposite way from A.
                                        int rx=actorA[4]-actorB[4];
                                        if((actorA[9]&0x20)!=0){
                                            rx=-rx;
                                        }
                                        if(rx<0){
                                            actorA[9]^=0x20;
                                            if(actorA[17]==0){
                                                setAnimation(a,14);
                                            }
                                            setAnimation(b,3);
                                            if((actorA[9]&0x20)!=0){
                                                actorB[9]&=~0x20;
                                            }else{
                                                actorB[9]|=0x20;
                                            }
                                        }
                                    }
                                }
                                if(actorB[2]==6){
                                    GameFX.addParticle(7,actorA[4],actorB[5],0,0);
                                    actorSetState(a,30,16);
                                }
                                break;
                            case 29:
                                if(actorA[2]==0&&actorB[2]==0){
                                    detachTarget(a);
                                    actorSetState(a,13,1);
                                    actorA[14]=b;
                                    if(selectedActor!=-1&&actorA[0]!=14){
                                        // Sets flag 0x20 when A is left of the selected actor,
                                        // otherwise clears it.
                                        int flip=actorA[4]<actors[selectedActor][4]?32:0;
                                        actorA[9]=actorA[9]&~0x20|flip;
                                    }
                                    actorSetState(b,13,1);
                                    currentTile|=0x20;
                                    if(actorA[0]==12){
                                        int ofs=4096;
                                        if((actorA[9]&0x20)!=0){
                                            ofs=-4096;
                                        }
                                        GameFX.addDelayedParticle(9,actors[ctarget1][4]-ofs,actors[ctarget1][5]-4096,0,0,-18);
                                    }
                                    // Fourteen particles with delays 0, -2 … -26. Type 12 uses
                                    // particle 13, type 14 uses particle 11.
                                    for(int i=0;i<14;i++){
                                        GameFX.addDelayedParticle(11+(14-actorA[0]),0,0,0,0,-i<<1);
                                    }
                                }
                                break;
                            case 38:
                                if(actorA[0]==14&&actorA[2]==0&&actorA[17]==0&&actorB[2]==0){
                                    int dy=ay-by;
                                    if(dy<0){dy=-dy;}
                                    if(dy<=512){
                                        if(selectedActor==-1){
                                            moveCameraTo(actorA[4],actorA[5],true);
                                        }
                                        actorLink(a,b);
                                        triggerEvent(a,111);
                                        triggerEvent(b,267);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 16:
                        if(actorB[0]==28&&actorB[2]==0){
                            killActor(a);
                            actorSetState(b,30,1);
                            GameCanvas2.playSound(20);
                            // The spawns run only when sprite sheet 160 is loaded. Of the two
                            // spawns, the first is mirrored: its facing is toggled and its
                            // horizontal speed negated.
                            if(sprites[160]!=null){
                                for(int i=0;i<2;i++){
                                    ctarget1=spawnActor(2,actorB[4],actorB[5]);
                                    attachSpawned(b,ctarget1,16);
                                    actors[ctarget1][18]>>=1;
                                    actors[ctarget1][19]>>=1;
                                    actors[ctarget1][2]=6;
                                    if(i%2==0){
                                        actors[ctarget1][9]^=0x20;
                                        actors[ctarget1][18]=-actors[ctarget1][18];
                                    }
                                }
                            }
                        }
                        break;
                    case 20:
                        if(actorB[0]==26&&actorB[2]==0&&actorB[1]!=1){
                            killActor(a);
                            actorSetState(b,10,1);
                            setTile(b,0);
                            actorB[9]|=0x400;
                            actors[actor][2]=0;
                        }
                        break;
                    default:
                        break;
                }
                if(actorB[0]==23){
                    collectActor(b);
                    if(actorA[0]==21){
                        addScore(500);
                        short scoreNo=spawnActor(35,actors[ctarget1][4],actors[ctarget1][5]-2560);
                        actors[scoreNo][1]=500;
                        actorA[2]=6;
                        actorA[19]=-1280;
                        // Adds a quarter of the horizontal offset to the speed, then keeps the
                        // speed at least 512 in either direction. An offset of 4096 adds 1024, and
                        // a resulting speed of exactly 0 becomes -512.
                        actorA[18]+=actorA[4]-actorB[4]>>2;
                        if(actorA[18]>0){
                            if(actorA[18]<512){
                                actorA[18]=512;
                            }
                        }else if(actorA[18]>-512){
                            actorA[18]=-512;
                        }
                    }
                }else if(actorB[0]==22&&actorB[2]!=30){
                    actorSetState(b,30,1);
                    actorB[9]|=0x400;
                    short scoreNo=spawnActor(35,actors[ctarget1][4],actors[ctarget1][5]-2560);
                    actors[scoreNo][1]=ofsPingPong;
                    addScore(ofsPingPong);
                    // Each successive hit on a type 22 actor scores 10 more than the previous one.
                    ofsPingPong+=10;
                }
            }
            ctarget1=actors[ctarget1][3];
        }
        // With several queued pairs, ORDER sets the precedence. For each type in turn, the head of
        // the queue is resolved when it has that type and either its processed flag is clear or it
        // has moved more than 20224 below field 11. Only the head is ever inspected, so k just
        // bounds the number of tries.
        if(candidateListA.size()>1){
            for(int typeNdx=0;typeNdx<ORDER.length;typeNdx++){
                for(int k=0;k<candidateListA.size();k++) {
                    int c1 = candidateListA.getInt(0);
                    if (actors[c1][0] == ORDER[typeNdx]){
                        int dy = actors[c1][5] - actors[c1][11];
                        if (!processed[typeNdx]||processed[typeNdx]&&dy>20224){
                            int c2 = candidateListB.getInt(0);
                            processCollide(c2, c1, actors[c2][5], actors[c1][5], actors[c2], actors[c1]);
                            candidateListB.removeAt(0);
                            candidateListA.removeAt(0);
                        }
                    }
                }
                if(candidateListA.size()<=1)break;
            }
        }
        // Whatever is left is resolved in queue order. Both lists are always removed from together
        // so they stay aligned.
        while(candidateListA.size()>0) {
            int c2 = candidateListB.getInt(0);
            int c1 = candidateListA.getInt(0);
            processCollide(c2, c1, actors[c2][5], actors[c1][5], actors[c2], actors[c1]);
            candidateListB.removeAt(0);
            candidateListA.removeAt(0);
        }
    }
    private static void processCollide(
            int a,int b,
            int ay,int by,
            int actorA[],int actorB[])
    {
        if((actorB[9]&0x800)!=0&&(actorA[2]==0||actorA[2]==2)){
            if(actorB[2]==6&&actorB[5]<actorA[5]){
                boolean cando=true;
                // No link is made if B already holds A and has flag 0x800000 set.
                if(actorB[14]==a&&(actorB[9]&0x800000)!=0){
                    cando=false;
                }
                if(cando){
                    if(a==selectedActor){
                        isCollidePlayer=true;
                    }
                    // Selection moves to a only while none of the keys in mask 0x15400f are held.
                    if((GameCanvas2.keysNow&0x15400f)==0){
                        selectedActor=a;
                        direction=0;
                    }
                    actorLink(a,b);
                    if((actorB[9]&0x200)!=0){
                        setEvent(a,173);
                    }
                }
            }else if(a==selectedActor){
                int ddy=ay-by;
                if(ddy<0){ddy=-ddy;}
                if(ddy<=512&&(actorB[2]==4||actorB[2]==0)){
                    isCollidePlayer=true;
                    // Only a fresh press of 0x4004 picks up. Clearing keysChanged afterwards stops
                    // one press from acting twice.
                    boolean trigger=(GameCanvas2.keysChanged&0x4004)!=0;
                    if(trigger){
                        // If detachTarget returns another index, that actor is linked instead of
                        // b.
                        int doit=detachTarget(b);
                        if(doit!=-1){
                            actorLink(a,doit);
                        }else{
                            actorLink(a,b);
                            doit=b;
                        }
                        if(actors[doit][0]==17){
                            collectActor(b);
                        }else if(actors[doit][0]==19){
                            actors[doit][9]&=~0x10000;
                            actors[doit][30]=0;
                        }
                        GameCanvas2.keysChanged=0;
                    }
                }
            }
        }
        if(actorB[0]==28){
            if(actorB[2]==0){
                if(actorA[2]==6){
                    GameFX.addParticle(7,actorA[4],actorB[5],0,0);
                    actorSetState(a,30,16);
                    setAnimation(b,4);
                }
                if(actorA[2]==3){
                    if(actorA[5]>actorB[5]){
                        actorA[5]+=768;
                    }else{
                        actorA[5]-=768;
                    }
                }
                if(actorA[2]!=30){
                    // push back against the movement, or against the facing when standing still
                    if(actorA[18]>0){
                        pushActor(a,true,-1024);
                    }else if(actorA[18]<0){
                        pushActor(a,true,1024);
                    }else if((actorA[9]&0x20)==0){
                        pushActor(a,true,-1024);
                    }else{
                        pushActor(a,true,1024);
                    }
                }
            }
            if(actorB[2]==6){
                GameFX.addParticle(7,actorA[4],actorB[5],0,0);
                actorSetState(a,30,16);
                attachActorToEvent(a,8192);
            }
        }
        // Same action as the type 27 case in performCollisionCheck, but only for the selected
        // actor on a fresh press, and only when field 14 of B is not -1.
        if(actorB[0]==27&&(actorA[2]==0||actorA[2]==4)&&a==selectedActor
                &&(GameCanvas2.keysChanged&0x4004)!=0&&actorB[14]!=-1){
            GameCanvas2.keysChanged&=~0x4004;
            actorA[29]|=4;
            actorSetState(b,19,1);
            actorB[16]=a;
        }
        if(actorB[0]==15&&(actorB[2]==0||actorB[2]==11)){
            actorSetState(a,30,18);
            actorSetState(b,12,7);
        }
    }
}
