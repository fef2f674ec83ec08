/**
 * The GameStrings class centralizes the string constants for the game:
 * menu titles and items, the loading text, settings prompts, publisher info,
 * help pages, level names, loading tips, result texts and in-game messages.
 */
public final class GameStrings {
    /**
     * Index 0 is a marker entry naming the table, so the fifteen titles sit at 1 through 15. The
     * field is public, static and not final, so any class can replace the whole array or overwrite
     * a slot at run time, and every reader sees the change. The final tables below only fix the
     * reference, not their contents. Entry 5 carries the same text as soundOnPrompt[0].
     */
    public static String[] menuTitles = {
            "无设定MENU_TITLE",
            "游戏设置",
            "游戏帮助",
            "关于我们",
            "退出游戏",
            "开启声音？",
            "开启震动？",
            "重置",
            "关于游戏",
            "配合",
            "控制",
            "游戏进度",
            "试玩版",
            "暂停",
            "返回岛屿",
            "退出"
    };

    /**
     * Index 0 is a marker naming the table; real items start at 1. The same labels sit at
     * different positions in other tables: 重置 is index 2 here, 7 in menuTitles and 3 in
     * subMenuLabels. An index from one table therefore does not carry over to another. No and yes
     * are at 13 and 14.
     */
    public static String[] ingameMenuItems = {
            "无设定 MENU_ITEM_INGAME",
            "继续游戏",
            "重置",
            "返回岛屿",
            "游戏帮助",
            "退出游戏",
            "退出游戏",
            "关于游戏",
            "配合",
            "控制",
            "游戏进度",
            "声音",
            "震动",
            "否",
            "是"
    };

    /**
     * Unlike the marker-led tables, this one starts its real items at index 0, so its four entries
     * run 0 through 3. A one-based index would skip the first item and run past the end at 4.
     */
    public static String[] startMenuItems = {"开始游戏", "更多游戏", "帮助", "关于"};

    /**
     * A single String rather than an array. It is not final, so it can be reassigned, and since
     * String is immutable, reassignment is the only way its text can change.
     */
    public static String loadingText = "载入中……";

    /**
     * The empty entry at index 0 pads the table so the six place names sit at 1 through 6. Reading
     * slot 0 gives an empty string rather than the kind of marker text the other tables hold. The
     * field is final, but its elements can still be overwritten.
     */
    public static final String[] locationNames =
            {"", "救生国际专线", "前往滨海酒店", "阳光沐浴的沙滩", "哀难峰", "制床工厂", "死亡之塔"};

    /**
     * Entries do not map one to one onto levels. Some titles take two slots: a prefix entry such
     * as 课程: or 恐怖之屋: followed by the name. Others hold prefix and name in one string, as in 课程:
     * 气垫 or 恐怖之屋:刚脱离油锅.... Traced from the start, slots 1 and 2 give 课程: and 学习操控, 3 and 4 give
     * 课程: and 时间倒流, and 5 is the single-slot 简单尝试. So the fifth slot holds only the third title.
     * Index 0 is empty padding.
     */
    public static final String[] lessonTitles = {
            "",
            "课程:", "学习操控",
            "课程:", "时间倒流",
            "简单尝试",
            "恐火症",
            "课程:", "掉落死亡",
            "一次出现了2种受困者…",
            "向地面跌落的受困者",
            "课程:", "高地装有梯子",
            "烧焦的滑稽者",
            "年度烟斗客",
            "课程:", "钥匙 & 门",
            "开开门啊",
            "烟囱",
            "课程:", "团队协作",
            "特制烤受惊者",
            "战栗之屋",
            "烧烤受惊者",
            "神社大门",
            "灾难大挑战!",
            "担架救援队",
            "奖励关卡：燃烧之夜",
            "课程:", "玻璃",
            "玻璃使人感到疼痛",
            "远程控制滑稽者",
            "课程:", "木块",
            "向上抛",
            "异教徒",
            "课程:", "婴儿",
            "屋顶的婴儿",
            "黄色超级喷火龙",
            "烤肉",
            "恐怖之屋:", "油炒尖叫者",
            "下楼梯",
            "找到牛奶了？",
            "出口在火堆中",
            "玻璃平台的幸存者",
            "灾难大挑战!",
            "旅馆",
            "奖励关卡：为你摔伤",
            "课程:", "机器人",
            "玻璃破坏者",
            "机器人型炸弹降落",
            "不要朝下看！",
            "课程:", "硝甘炸弹",
            "哭泣吧，面对死亡吧！",
            "世界第八大奇迹",
            "干活的好工具",
            "追求绝对的角度",
            "课程: 气垫",
            "气垫房间",
            "爱心气垫",
            "课程: 枕头",
            "大量尖叫者的死亡竞赛",
            "恐怖之屋:", "奔跑吧滑稽者, 奔跑!",
            "灾难大挑战!",
            "海滩",
            "奖励关卡: 触电课程",
            "想早点死你就尖叫吧！",
            "解锁大师",
            "你，机器人",
            "地狱般炎热",
            "自杀能带来荣耀",
            "正确的对待机器人",
            "袖手旁观就能获胜！",
            "恐怖之屋:刚脱离油锅...",
            "…又掉到硝甘炸弹中",
            "20/20版",
            "Z计划",
            "夏季硝甘炸弹大爆炸",
            "向格兰汗致敬",
            "给我一切！",
            "温室",
            "灾难大挑战!",
            "火山",
            "奖励关卡：安乐死"
    };

    /**
     * Tips are indexed in step with tipsChinese. Both hold a marker at 0 and 36 tips at 1 through
     * 36, and the same index gives the same tip in either language, such as 3 for the # mini-map
     * hint. Adding or removing a tip in one table without the other shifts every later pairing.
     * The comma after the last element is legal in a Java array initializer and adds no entry.
     */
    public static final String[] tipsEnglish = {
    "LOADING_INFO_EN未找到",
    "Press the * key to activate LOOK AROUND mode.",
    "Ironically, so-called Firemen are more famous for putting fires out!",
    "Press the # key to look at the Mini-Map",
    "Today's game is brought to you by the number 8 and letter M.",
    "Screebs and Dwibblers will run off ledges.",
    "Objects and most Darwins can be used to smash glass.",
    "Funzies can use keys and fire extinguishers",
    "Twonks don't like Airport Customs.",
    "Screeb's favourite film is \"Entrapment\".",
    "Milk bottles will slow a Dwibbler down.",
    "Dwibblers can fall from any height.",
    "Dwibblers bounce off glass.",
    "If a Dwibbler sees a milk bottle, he'll head towards it.",
    "Dwibblers are light so they won't break creaky wood.",
    "Twonks are glad there are no bombs in this one.",
    "The two most common styles of Maryland crab cakes are known as Boardwalk and Restaurant.",
    "Just because you're paranoid, it doesn't mean they're NOT out to get you!",
    "The Darwin's hospital must make a FORTUNE!",
    "When they're not killing Darwins, Robots like to relax near the pool with a Gibson and a good book.",
    "Darwins are collectively known as a “suicide”.",
    "Funzies enjoy water-skiing with sharks and hiding in fridges.",
    "Fires are misunderstood.",
    "Ailurophobia is the fear of cats.",
    "Funzies won't touch nitroglycerine or milk bottles.",
    "Every time a Darwin dies, a Dwibbler cries.",
    "Dwibblers and nitroglycerine don't mix.",
    "Robots don't receive very good tips.",
    "The obvious route may not be possible.",
    "Rewind is for wimps.",
    "Those pants don't suit you.",
    "Studies have shown that people who play Go Go Island Rescue are better than those who don't.",
    "Twonks are tired of having sand kicked in their faces.",
    "Big Ben is the name of the bell, not the tower.",
    "Mt. Torchy's favourite football team is Pompey.",
    "Vinegar can be used as a cheap window cleaner.",
    "Are you still here?",
  };
        /**
         * Parallel to tipsEnglish entry for entry, with its own marker text at index 0; index 36
         * is the closing question in both. As in the English table, the trailing comma creates no
         * extra element, so the length stays 37.
         */
        public static final String[] tipsChinese = {
            "LOADING_INFO_CH未找到",
            "按 * 键进入观察模式。",
            "令人感到讽刺的是，所谓的救生员因灭火而更出名。",
            "按 # 键 查看小地图",
            "今天的游戏由数字8和字母M打响。",
            "尖叫者和婴儿会跳下平台。",
            "除了婴儿大多数物品和受困者都可以打碎玻璃。",
            "滑稽者可以使用钥匙和灭火器。",
            "受惊者不喜欢机场的海关关卡。",
            "尖叫者最喜欢的电影是“偷天陷阱”。",
            "牛奶瓶会吸引婴儿。",
            "婴儿不会受到跌落伤害。",
            "婴儿碰到玻璃会反弹。",
            "如果婴儿看到牛奶瓶，他会径直向牛奶瓶前进。",
            "婴儿体重很轻不会压碎木块。",
            "受惊者很高兴这里没有炸弹。",
            "马里兰蟹粉蛋糕最常见最出名的是博德路餐馆的。",
            "正因为你是偏执狂，这不意味着他们就不会偏执到去抓你！",
            "受困者医院肯定能赚大钱。",
            "当机器人不杀人的时候，它们习惯在游泳池边喝喝鸡尾酒，读读圣经。",
            "受困者基本就是“自杀倾向的人”。",
            "滑稽者喜欢和鲨鱼一起游泳，还喜欢藏在冰箱里面。",
            "大家都对火有误解。",
            "恐猫症就是对猫感到恐惧。",
            "滑稽者不会碰硝甘炸弹和奶瓶的。",
            "每次有受困者死亡，婴儿都会哭泣。",
            "不要把婴儿和硝甘炸弹放在一起。",
            "机器人没有找到诀窍。",
            "明显的方法通常行不通。",
            "懦夫才用回溯。",
            "这些裤子不适合你。",
            "研究表明玩这个游戏的人比不玩这个游戏的聪明。",
            "受惊者受够了他们的脸总是扎到沙子中。",
            "大本钟是钟的名字，不是钟楼的名字。",
            "哀难山最喜欢的足球队是庞培（朴茨茅斯）。",
            "醋是便宜的玻璃清洁剂替代品。",
            "你还在吗？",
        };

    /**
     * Result headlines by outcome: 1 for a finished lesson, 2 for a finished level and 3 for a
     * failure. Index 0 is the marker, so reading slot 0 shows the marker text instead of a
     * headline.
     */
    public static final String[] completeMessages = {
        "COMPLETE未找到！",
        "课程完成！",
        "关卡完成！",
        "失败!",
    };

    /**
     * Two labels follow the marker: one for the rewind count at 1 and one for time spent at 2.
     * Each ends in a full-width colon and carries no value itself, so the number or time has to
     * follow it on the same line.
     */
    public static final String[] complete2Messages = {
        "COMPLETE2未找到！",
        "回溯使用次数：",
        "花费时间：",
    };
    /**
     * Award names in ascending rank, from rosette at 1 to gold at 4. The order matches entries 1
     * to 4 of completeFail3En and completeFail3Ch, so one rank index picks both the award name
     * here and the matching already-won sentence there. For example, 3 gives 银牌 and the
     * silver-medal line.
     */
    public static final String[] awardLabels = {
    "COMPLETE_AWARD未找到！",
    "获得花环",
    "铜牌",
    "银牌",
    "金牌"};

    /**
     * Sentences are split across slots. An opening at 1 to 4, or the repeated gold opening at 12,
     * is completed by a room-type tail: 5 for a lesson, 6 for a puzzle, 7 for a panic room, 9 for
     * a bonus room, or 13 to 15 for a danger room. Separate advice lines such as 8, 16 and 18 say
     * how to earn a better medal. Index 2 joined with 6 reads that a bronze medal was already won
     * for this puzzle. Unlike completeFail3Ch, this field is not final, so the array itself can be
     * replaced.
     */
    public static  String[] completeFail3En = {
    	"COMPLETEFAIL3_EN未找到！",
    	"You have already won the ROSETTE ",
    	"You have already won a BRONZE MEDAL",
    	"You have already won a SILVER MEDAL",
    	"You have already won a GOLD MEDAL",
    	"for this Lesson.",
    	"for this Puzzle.",
        "for this Panic Room.",
        "Beat the puzzle again using less rewinds for a better medal!",
        "for this Bonus Room.",
        "Play it again and score more points for a better medal!",
        "Can't get better than that!",
        "You have already won a GOLD MEDAL",
        "for this Danger Room.",
        "for this Danger Room. Not Bad.",
        "for this Danger Room. Pretty Good!",
        "Beat this Danger Room again in less time for a better medal!",
        "Can't get more heroic!",
        "Beat this Bonus Room again in less time for a better medal!",
        "Play it again and rescue more Darwins for a better medal!",
        "Panic Room Complete",
        "Beat this Panic Room again in less time for a better medal!",
        "Better try harder next time!"
    
};
   /**
    * Kept slot for slot with completeFail3En: both have 23 entries, marker included, and the same
    * index holds the same message. So 3 plus 6 gives 你已经获得 银牌 followed by 在这个关卡。. Because openings
    * and tails are separate entries, inserting a line into one table alone would pair every later
    * opening with the wrong tail.
    */
   public static final String[] completeFail3Ch = {
    "COMPLETEFAIL3_CH未找到！",
    	"你已经获得 花环",
    	"你已经获得 铜牌",
    	"你已经获得 银牌",
    	"你已经获得 金牌",
    	"在这个课程。",
    	"在这个关卡。",
    	"在这个恐怖之屋。",
        "再次尝试关卡，减少使用回溯次数可以获得更好奖牌！",
    	"在这个奖励房间。",
    	"再次尝试，获得更多分数的话可以获得更好的奖牌！",
    	"你已经获得了最好的奖章！",
    	"你已经获得 金牌",
    	"在这个死亡之屋。",
    	"在这个死亡之屋。还不错。",
    	"在这个死亡之屋。非常好！",
    	"更快的完成死亡之屋可以获得更好的奖牌！",
    	"不能获得更多功绩！",
    	"更快的完成奖励房间可以获得更好的奖牌！",
    	"再次尝试，救出更多的受困者可以获得更好的奖牌！",
    	"恐怖之屋完成",
    	"更快的完成恐怖之屋可以获得更好的奖牌！",
    	"下次要更努力点！"


};
    /**
     * Tutorial and room messages for every stage, grouped by the inline section comments. The
     * entries carry no keys, so a message is identified only by its position. Spot checks against
     * gameMessageCh show the same message at the same index in both tables, for example 1 for the
     * squad-control intro and the robot block after the golf-clubs line. Some entries embed \n to
     * force a line break inside one message. The lesson block keeps keypad wording and
     * touch-screen wording as separate adjacent entries, such as the direction-keys line followed
     * by the touch-the-screen line.
     */
    public static final String[] gameMessageEn = {
    	"GAME_MESSAGE_EN未找到！",
        "Let's learn about controlling the squad!",
        "Throw this Screeb to your partner.",
        "Good work!Press 0 to swap to the next Fireman.",
        "Press Up to pick up a Darwin.Press Down to drop them.",
        "Press Navigation Center to enter aiming mode.",
        "Press Up and Down to alter your aim.",
        "Press Navigation Center to throw.",
        "Press Right Soft Key to Cancel.",
        "Throw the Screeb up to the exit.",
        "Well done! Press 0 to change to the next Fireman!",
        "Press 0 to change to the next Fireman.",
        "Let's learn about REWINDING TIME to fix mistakes.",
        "Darwins can only fall a short distance.",
        "Throw this one down to the exit below.",
        "When you're holding something, you cannot jump off of platforms.",
        "OK, let's make that a little easier...",
        "If you mess things up and can't solve a problem, try using REWIND. ",
        "If you get REALLY stuck, choose RESET PUZZLE from the PAUSE menu.",
        "Firemen can co-operate to safely drop Darwins further. ",
        "Throw this one to your partner below.",
        "Pick up the fire extinguisher…",
        "… now walk into the fire to put it out!",
        "You can also throw Fire Extinguishers.",
        "Darwins and objects cannot be carried up or down ladders.",
        "Rescuing all the Darwins completes the level.",
        "You can't let any Darwins die!",
        "Press # to see the minimap, then use REWIND until they are alive again.",
        "Pressing # to see the map will help you figure the puzzles out. ",
        "These Darwins are called \"Screebs\".",
        "They run around in a panic and will run off the end of platforms!",
        "Thank You!!!",
        "You'll need to catch this one!",
        "If Screebs fall too far, they'll die. Get her safely to the exit.",
        "This kind of Darwin is called a \"Funzie\".",
        "Throw the fire extinguisher to him and watch what he does.",
        "Funzies use ladders whenever they see one...",
        "Funzies will \"help\" you by picking up fire extinguishers…",
        "... except when they are carrying something.",
        "Funzies will use extinguishers to put out fires.",
        "Using the fire extinguisher, can you get the Funzie to the exit?",
        "Glass is a new type of platform.",
        "Dropping onto glass will smash it.",
        "Glass can also be smashed by thrown objects and Darwins.",
        "Use the Fire Extinguisher to smash the glass to your left.",
        "Catch Darwins to stop them smashing glass.",
        "Objects and Darwins can be placed onto glass safely (press DOWN).",
        "Creaky wood is another type of platform.",
        "Unlike glass it doesn't shatter when you land on it.",
        "It can hold the weight of one person and many objects...",
        "… but if two people stand on the same platform, it will break.",
        "Sometimes this can create problems...",
        "...And sometimes it can solve them.",
        "Doors are unlocked by keys.",
        "Walk through the door while carrying the key.",
        "Doors can also be unlocked by throwing a key at them.",
        "Rescue the Screeb.",
        "Funzies can use keys to unlock doors.",
        "Nitroglycerine can be used to destroy concrete.",
        "Nitro will explode if you throw it at things.",
        "Concrete will be destroyed in a Nitro explosion. ",
        "You can safely throw Nitro to another Fireman.",
        "Can you help the Screeb to the exit?",
        "This small Darwin is a Dwibbler.",
        "Like Screebs, they'll walk off ledges.",
        "But, unlike other Darwins, Dwibblers will bounce off glass.",
        "Throw the Dwibbler onto the ledge above by bouncing it off the glass.",
        "Dwibblers like playing with the objects they find.",
        "Dwibblers are very light so they don't break wood like other Darwins.",
        "Dwibblers can survive a fall from any height.",
        "Throw the Dwibbler to the fireman above.",
        "When they land, they bounce in the direction they were heading.",
        "If Dwibblers see a milk bottle, they'll head towards it.",
        "If they reach the milk, they'll drink it and the bottle will disappear.",
        "Can you get the Dwibbler to the exit?",
        "Pick up the Fire Extinguisher.",
        "The Burns Unit at the local hospital is closing due to lack of patients. Can you help?",
        "Throw the fire extinguisher so it will block the gap.",
        "Well Done! You've kept the doctors in golf clubs for another year!",

       	"Robots are deadly to the touch!",
       	"A robot can detect you if you're at the same height as it, and it is facing you.",
       	"When robots see you, they'll charge towards you.\nEven if it means rolling off of a platform.",
       	"Drop down to the arrow.\nDon't worry, you'll be safe.",
       	"The robot's radar cannot detect you through glass or other solid objects.",
       	"And like Darwins, Robots will die if they fall too far.",
       	"Robots weigh the same as Darwins and have the same effect on creaky wood.",
       	"Robots will kill Darwins, but they will not charge at them.\nThey only charge at Firemen.",
       	"Robots are fireproof and will roll straight through fires.",
       	"Explosives can be used to destroy concrete blocks.",
       	"The Electrocution Department at the local hospital is closing due to lack of patients. Can you help?",
        "Well Done! You've kept the nurses in vodka for another year!",

        "The Broken Bones Clinic at the local hospital is closing due to lack of patients. Can you help?",
        "Well Done! You've kept the receptionists in anger management courses for another year!",

        "The Emergency Room at the local hospital is closing due to lack of patients. Can you help?",
        "Well Done! You've kept the managers in bonuses and yachts for another year!",

        "You let a fit and healthy Darwin escape! The Emergency Room will have to close!!",
        "Stickybombs will start fizzing if they are dropped any distance.",
        "Bombs can be used to destroy robots. Blow up this one.",
        "Nitroglycerine is very volatile.",
        "It will explode if it is thrown at anything.",
        "Nitroglycerine can be picked up and put down safely, though.",
        "Place the nitroglycerine on the shutter.",
        "When it falls, nitroglycerine explodes immediately.",

        "When robots explode, they do just as much damage as an explosive.",
        "Explosives will chain react if they explode near to one-another.",

        "Pillows will cushion the fall of anything which lands on them.",
        "Throw the Twonk onto the pillow.",
        "They'll even protect Screebs who run off a platform.",

        "Mattresses are really bouncy.",
        "Pick up the Twonk.",
        "Bounce him over to the exit.",
        "Mattresses will also bounce Firemen.\nJump over to the exit.",
        "When something falls straight down onto a mattress, it keeps bouncing.",
        "Walk under the bouncing Screeb to catch her.",

        //lesson:-------------------------------------
        "Welcome to training! Let's get started.",
        "Use the direction keys to go to the arrow...",
        "Touch the screen where you want your fireman to go. ",
        "... and back to the other arrow.",
        "OK, great. Let's try jumping.",
        "Run off the edge of the platform to jump across.",
        "Great!",
        "Let's try that again…",
        "Now jump off the ledge.",
        "Firemen can drop any distance.",
        "Go to the ladder and press UP to climb it.",
        "Okay, let's meet the Darwins!",
        "This type of Darwin is called a \"TWONK\".",
        "This type is called a \"SCREEB\".",
        "And this type is called a \"FUNZIE\".",
        "Okay, now we're going to learn about carrying and throwing.",
        "Press UP to pick up the Fire Extinguisher.",
        "Go to the Fire Extinguisher and touch the thought balloon to pick it up. ",
        "And press DOWN to drop it again!",
        "Touch the other thought balloon to drop it.",
        "OK! Pick it up again, and let's learn about aiming!",
        "When carrying something, press 5 or LEFT SOFT KEY to enter AIMING MODE.",
        "When carrying something, drag your finger out from the THROW thought balloon to aim…",
        "Walk left and right... see how you don't change direction in AIMING MODE?",
        "Double-tap the direction keys to turn around in AIMING MODE.",
        "OK, now press UP and DOWN to change your AIMING LINE.",
        "Press 5 or LEFT SOFT KEY to throw the extinguisher into the fire.",
        "… release your finger to throw once you've targeted the fire. ",
        "Cool!",
        "You'll learn all about the different Darwins later.",
        "Now get this Twonk to the exit.",
        "REMEMBER: Drag to aim, then release to throw",

        //rewind:---------------------------------------
        "The hourglasses below show how much you can rewind time.",
        "Puzzles can't be solved if any Darwins have died.",
        "So always rewind until the Grim Reaper disappears.",
        "Use the LEFT SOFT KEY to REWIND when in the mini-map. ",
        //bounce:----------------------------------------
        "Bounce three Darwins down to the exits!Each exit can only be used once...",
        "Left exit closed!",
        "Middle exit closed!",
        "Right exit closed!",
        "Darwin lost!",

        "Collect as many coins as you can before the timer runs out!",
        "Firemen can grab coins, but you can work faster by throwing the Darwin around!Don't let him die…",
        "You've lost your Darwin!",
        "All coins collected!Congratulations!",

        "Collect as many coins as you can!",
        "All coins collected!Congratulations!",

        "Get the key and get to the exit as fast as possible!",
        "Use the three bouncy balls to blow up as many landmines as possible!",
        "All landmines destroyed!Congratulations!",
        "Hit the blue switches but avoid the green ones!And hurry!",
        "Darwin lost!",
        //panic rooms:
        "PANIC ROOM!\nA wall of fire is approaching from the left!",
        "Get the Twonk to the exit on the right AT ANY COST!",	
        "WARNING: REWIND is not allowed in Panic Rooms!",	
        "GO!",

        "PANIC ROOM!\nThe building is flooding with water!",
        "Get the Dwibbler to the exit on the right AT ANY COST!",
        "Remember: there's no REWIND in Panic Rooms!",
        "Get the Twonk to the exit on the right AT ANY COST!",	
        "Get the Funzie to the exit on the right AT ANY COST!",
        "PANIC ROOM!\nThe room is rapidly filling with water!",
        "Get the Screeb to the exit on the right AT ANY COST!",
        "WARNING: REWIND is not allowed in Panic Rooms!",
        "GO!",

        // danger rooms:
        "DANGER ROOM!Earn better medals by completing the room speedily!",	
        "WARNING: REWIND is not allowed in Danger Rooms!",
        "I said to your partner! Let's try that again…",
        "Put out the fire first! Let's try that again…",

        "New puzzles unlocked!",
        "Press * to enter LOOK AROUND mode and work out large puzzles. ",
        "Use navigation keys to look around. Press * to leave LOOK AROUND mode.",
        "REMEMBER: Control switches automatically when you throw from one Fireman to another. ",
        "Or you can press 0 to swap between firemen at any time.",
        "Press RSK to exit aim mode",
        "Press # to view mini-map",
        
        "DISASTER CHALLENGE!\nThe Darwins are trapped high up!",
        "Throw them to the Go! Go! Medic Team's stretcher!",
        "REMEMBER: You can only carry one thing at a time.",
        
        "Catch the Screebs!",
        
        "Walking into fires carrying an extinguisher will put them out.",
        
        "This area is currently locked",
        "Next district unlocked! Go back to the main island screen to access the new district."
};


    /**
     * Chinese counterpart of gameMessageEn, index for index, with its own marker at 0. Where the
     * English names only a direction, the Chinese entries often add the keypad digit, as in 上/2
     * for up and 下/8 for down. An entry added or removed here has to be mirrored in the English
     * table to keep later indexes aligned. For example, the stickybomb line sits 18 entries after
     * the golf-clubs line in both tables.
     */
    public static final String[] gameMessageCh = {
    	"GAME_MESSAGE_CH未找到！",
    	"让我们学习如何控制救生队！",
        "把尖叫者抛到你的同伴手上。",
        "干得好!按 0 切换到另外一个救生员。",
        "按 上/2 举起受困者。按 下/8 放下他们。",
        "按 中键/5 进入瞄准模式。",
        "按 上/2 或 下/8 来调整你的目标。",
        "按 中键/5 抛出。",
        "按 右软键 取消。",
        "把尖叫者抛到上方出口处。",
        "干得好!按 0 切换到另外一个救生员。",
        "按 0 切换到另外一个救生员。",
        "让我们学习回溯时间来修正犯下的错误。",
        "受困者只能承受短距离的跌落，否则会死亡。",
        "抛到下方的出口处。",
        "当你举着东西时，你无法从平台跳下。",
        "看来我们得弄得稍微简单点…",
        "如果你搞砸了或者不能完成关卡，尝试下回溯。",
        "如果你真的被难倒了，从暂停菜单选择重置关卡。",
        "从高处把救生员抛到另一个救生员手上则受困者不会受伤害。",
        "把它抛给你下方的同伴。",
        "拿起灭火器…",
        "…走向火堆把它扑灭！",

        "你也可以把灭火器抛出。",
        "手上有东西时不能上下楼梯。",
        "救出所有受困者才能完成关卡。",

        "你不能让任何一个受困者死亡！",
        "按 # 查看小地图, 然后使用回溯直到受困者还是存活的。",
        "按 # 查看小地图对你全局把握谜题有帮助。",
        "这些受困者被称为\"尖叫者\".",
        "她们惊慌失措的到处乱跑,跑到平台末端则会跌落下去!",
        "感谢你!!!",
        "你需要接住这一个!",
        "如果尖叫者从太高的地方跌落,她们将会死亡.把她们安全带到出口处.",
        "这种受困者叫做\"滑稽者\".",
        "把灭火器抛给他,看看他能干点什么.",
        "滑稽者遇到楼梯则会爬上爬下…",
        "滑稽者能拿起灭火器所以他们会\"帮助\"到你的…",
        "…除非他们拿着东西",
        "滑稽者会用灭火器灭火。",
        "使用灭火器，你能把滑稽者送到出口么？",
        "玻璃是一种新的平台。",
        "掉落到玻璃上会把它打碎。",
        "抛出的物体或者受困者也会打碎玻璃。",
        "用灭火器打碎你左边的玻璃。",
        "举起尖叫者防止她们打碎玻璃。",
        "按 下/8键 可以安全的把物体和受困者放置在玻璃上。",
        "开裂的木块是另一种平台。",
        "它不像玻璃，你站在上面它不会碎裂。",
        "它可以承受一个人和很多物品的重量…",
        "…但是如果是两个人同时站在它上面，它会碎裂。",
        "有时这会造成麻烦…",
        "…有时这也会解决麻烦。",
        "门由钥匙开启。",
        "携带钥匙才能通过门。",
        "把钥匙扔向门也可以打开它。",
        "救出尖叫者。",
        "滑稽者也会用钥匙开门。",
        "硝甘炸弹可以用来炸毁混凝土。",
        "如果把硝甘炸弹扔向其它物品则会爆炸。",
        "硝甘炸弹爆炸可以炸毁混凝土。",
        "你把炸弹抛给其他救生员则是安全的。",
        "你可以把尖叫者送到出口吗？",			
        //-----------------------------------------------------------------------
        "这个小的受困者是一个婴儿。",
        "像尖叫者一样，他们会从平台边缘跌落。",
        //-----------------------------------------
        "但是，和其他受困者不一样，他们遇到玻璃会反弹。",
        "利用碰到玻璃反弹把婴儿抛到上面的平台。",
        //-----------------------------------------
        "婴儿喜欢玩他们找到的东西。",
        "婴儿非常轻，不会像其他受困者一样弄碎木块。",
        "婴儿可以从任何高度跌落而不死亡。",
       	"把婴儿抛给上面的救生员。",
        "当他们落地时，他们会朝他们面对的方向弹跳。",
        "如果婴儿看到奶瓶，他们会径直向奶瓶前进。",
        "如果他们拿到牛奶，他们会喝掉牛奶，奶瓶消失。",
        "你能把婴儿送达出口吗？",
        //-----------------------------------------
        "拿起灭火器。",
        "当地医院的烧伤科因为缺少病人要被裁了，你能不能帮帮忙？",
        "抛出灭火器来填塞裂口。",
        "干得好！你使得医生又能打一年高尔夫了！",
        //-----------------------------------------

       	"碰到机器人的话会致命！",
       	"如果你和机器人处在同一平台被它发现的话，它会朝你冲过来。",
       	"当机器人发现你时，他们会冲向你。即使它们可能会从高处掉下。",
       	"跳到箭头处。别担心，没有任何危险。",
       	"如果有玻璃或者其他固体相隔机器人的雷达侦测不到你。",
       	"和受困者一样，机器人如果从太高的地方跌落它们会死亡。",
       	"机器人重量和受困者一样，对木块造成的效果也一样。",
       	"机器人会杀掉受困者，但是他们不会对受困者冲锋。只有当它们发现救生员才会冲锋。",
       	"火堆不会对机器人造成任何伤害。",
       	"炸弹可以消除混凝土砖块。",
        "当地医院的电伤科因为缺少病人要被裁了，你能不能帮帮忙？",
        "干得好！你使得护士又能多喝一年伏特加了！",

        "当地医院的骨伤科因为缺少病人要被裁了，你能不能帮帮忙？",
        "干得好！你使得前台接待员又能多参加一年情绪控制课程了！",
        "当地医院的急诊室因为缺少病人要被裁了，你能不能帮帮忙？",

        "干得好！你使得经理们又能多拿一年奖金和游艇旅游了！",
        "你把一个健康的受困者放跑了！急诊室要关门大吉了！",
        "粘性炸药被丢出后数秒才会爆炸。",
        "炸弹可以消灭机器人。把这家伙给干掉。",
        "硝甘炸弹非常不稳定。",
        "扔到任何东西上面都会立即爆炸。",
        "然而，拿起或者放下硝甘炸弹都是不会爆炸的。",
        "把硝甘炸弹放到闸门上。",
        "当它落下时，硝甘炸弹会立即爆炸。",

        "当机器人爆炸时，它们造成的伤害和一个炸弹爆炸一样。",
        "多个炸弹如果离得比较近的话会造成连环爆炸。",
        "枕头可以对任何落在它上面的物体起缓冲作用不会造成伤害。",
        "把受惊者扔到枕头上面。",
        "它们也可以保护从平台跳下的尖叫者。",

        "气垫很有弹性。",
        "举起受惊者。",
        "使他弹跳到出口处。",
        "气垫也可以使救生员弹跳。跳到出口处。",
        "如果物体垂直落到气垫上，那么它会一直在这一垂直线上弹跳。",
        "走到弹跳的尖叫者下面接住她。",

        //lesson:-------------------------------------
        "欢迎进入教程，让我们开始吧！",
        "使用方向键走到箭头处…",
        "触摸屏幕来指挥救生员行动。",
        "…走回到另外一个箭头处。",
        "很好。让我们试试跳跃。",
        "跑到平台边缘跳跃过去。",
        "非常好！",
        "让我们再来一次…",
        "现在跳下平台…",
        "救生员可以从任何高度跳下。",
        "走到梯子处按 上/2键 爬上去。",
        "好的，让我们和受困者见见面！",
        "这种受困者叫做“受惊者”",
        "这种受困者叫做“尖叫者”",
        "这种受困者叫做“滑稽者”",
        "现在我们开始学习举起和抛出。",
        "按 上/2键 拿起灭火器。",
        "走到灭火器处，按上面的泡泡把它拿起来。",
        "按 下/8键 把它放下！",
        "按下面的泡泡把它放下。",
        "好的！再把它拿起来，然后让我们学习瞄准！",
        "当举着物体时，按5或左软键进入瞄准模式。",
        "当举着物体时，触摸上方泡泡然后拖拽进入瞄准模式。",
        "按左或右…看，你在瞄准模式怎么改变不了方向？",
        "双击方向键才能在瞄准模式改变方向。",
        "现在按 上/2 和 下/8 来改变你的抛投线路。",
        "按 5 或者 左软键 来把灭火器丢向火堆。",
        "…当你瞄准火堆以后松开手指再按上面的泡泡就可以抛出。",
        "太棒了！",
        "稍后你将看到所有关于各类受困者的信息。",
        "现在把这个受惊者带到出口处。",
        "牢记：拖拽来瞄准，再次点击可以抛出。",

        //rewind:---------------------------------------
        "下方的沙漏显示你回溯的时间量",
        "任何受困者死亡则不能过关。",
        "多次使用回溯直到死神消失。",
        "在小地图界面使用左软键可以回溯。",
        //bounce:----------------------------------------
        "把三个受困者利用反弹送到出口处！每个出口只能使用一次…",
        "左边出口已关闭！",
        "中间出口已关闭！",
        "右边出口已关闭！",
        "受困者死亡！",

        "在时间用尽前尽可能多的收集金币！",
        "救生员可以收集硬币，你也可以抛起受困者来收集，这样更快！不要造成受困者死亡…",
        "受困者死亡！",
        "所有金币已收集！恭喜!",

        "尽可能多收集金币！",
        "所有金币已收集！恭喜!",

        "找到钥匙，以最快速度到出口处！",
        "使用这三个弹力球摧毁尽量多的地雷。",
        "所有地雷已摧毁！恭喜!",
        "点击蓝色的开关但是不要碰绿色的！快一点！",
        "失去一名受困者。",
        //panic rooms:
        "恐怖之屋！大火正从左边蔓延过来！",
        "不惜一切代价把受惊者送到右面的出口处！",	
        "警告：恐怖之屋中不能使用回溯！",	
        "出发！",

        "恐怖之屋！房子快被水淹没了！",
        "不惜一切代价把婴儿送到右面的出口处！",
        "牢记：恐怖之屋中不能使用回溯！",
        "不惜一切代价把受惊者送到右面的出口处！",	
        "不惜一切代价把滑稽者送到右面的出口处！",
        "恐怖之屋!房间将很快被水淹没!",
        "不惜一切代价把尖叫者送到右面的出口处！",
        "警告：回溯在恐怖之屋中不允许使用！",
        "出发！",

        // danger rooms:
        "死亡之屋！更快的过关则能获得更好的奖牌！",	
        "警告：回溯在死亡之屋中不允许使用！",
        "我对你的伙伴说过了！让我们再试一次…",
        "先灭火！让我们再试一次…",

        "新关卡解锁！",
        "按 * 进入观察模式来查看整个关卡。",
        "使用方向键查看四周。按 * 退出观察模式。",
        "牢记：当你把受困者或物品从一个救生员抛到另外一个救生员行动权将自动切换。",
        "你也可以在任何时候按 0 在救生员间切换。",
        "按 右软键 取消瞄准",

        "按 # 查看小地图",
        
        "灾难大挑战！有人被困在高处了！",
        "把他们扔到医疗队的担架上去！",
        "牢记：你一次只能拿起一样东西。",
        
        "接住尖叫者！",
        
        "携带灭火器进入火堆会扑灭火。",
        
        "这块区域目前是锁定的",
        "新区域解锁！回到大岛屿界面可以进入新区域。"
};



    /**
     * Remaining-count text. Entry 1 is the complete phrase for exactly one person left. Entry 2
     * begins with the measure word 个 and holds no number, so it only reads correctly with a count
     * written in front of it, e.g. 3 followed by entry 2. The trailing comma after entry 2 adds no
     * element, so the array holds three entries.
     */
    public static final String[] ingameMessages = {
    "INGAME_MESSAGE未找到",
    "还有1个受困者",
    "个剩余的受困者",

};

    /**
     * This prompt and the status texts below are one-element arrays with the text at index 0 and
     * no marker slot. They are public, static and not final, so each reference can be replaced at
     * run time. This prompt repeats the text of menuTitles[5].
     */
    public static  String[] soundOnPrompt =
        {
            "开启声音？"
        };

    /**
     * Paired with soundOffText: the two give the status text for each state of the sound setting,
     * each read from index 0.
     */
    public static  String[] soundOnText =
        {
            "声音开启"
        };

    public static  String[] soundOffText =
        {
            "声音关闭"
        };


    /**
     * Vibration on/off pair, built the same way as the sound pair, with index 0 as the only slot.
     */
    public static  String[] vibrateOnText =
        {
            "震动开启"
        };

    public static  String[] vibrateOffText =
        {
            "震动关闭"
        };

    /**
     * States that the game has been reset, echoing the 重置 entries in the menu tables; a single
     * slot at index 0.
     */
    public static  String[] resetDoneMessage =
        {
            "游戏已重置。"
        };

    /**
     * Asks specifically about quitting, while yesNoConfirmText holds a general are-you-sure
     * question. Both hold only index 0.
     */
    public static  String[] exitConfirmText =
        {
            "确认退出？"
        };

    public static  String[] yesNoConfirmText =
        {
            "是否确定？"
        };

    /**
     * Eight entries in label/value pairs. Each even index holds a label ending in a full-width
     * colon, and the next odd index holds its value, so pair k sits at 2k and 2k+1. For example,
     * the support-phone label is at 2 and its number at 3. Unlike most tables, there is no marker
     * slot.
     */
    public static  String[] publisherInfo =
        {
            "运营商：", "示例发行商",
            "客服电话：",
            "12345678",
            "客服邮箱：",
            "support@publisher.example",
            "游戏开发：",
            "示例开发商"
        };

    /**
     * Display lines rather than sentences. The list of four kinds of trapped people runs from the
     * end of entry 2 through entry 4, so reordering or trimming entries would cut that sentence
     * mid-list.
     */
    public static  String[] gameIntroText =
        {
        "游戏中你将控制救生员小队。",
        "目标是救出所有受困者。",
        "总共有4种受困者-受惊者，",
        "尖叫者，滑稽者和婴儿，",
        "他们的行为表现各不相同。"
        };

    /**
     * Three short lines with no marker, starting at index 0, so the first tip is read from slot 0.
     */
    public static  String[] gameTipsText =
        {
            "你必须让所有救生员协作。",
            "配合才能解开各个难题。",
            "合理利用受困者和物品。"
        };

    /**
     * Twenty lines in key/action groups, with empty strings as spacers, so groups are not a fixed
     * size. Lines such as 0, # and * hold key and action in one entry plus a spacer. Other keys
     * take a label line followed by an action line. The last group has no trailing spacer. The
     * same soft-key and 5 labels appear twice: first with the in-game actions, then with select
     * and back.
     */
    public static  String[] controlHelpText =
        {
            "左软键 / 中键 / 5:",
            "瞄准 / 抛出",
            "",
            "右软键:",
            "暂停 / 取消瞄准",
            "",
            "0: 切换救生员",
            "",
            "#: 查看小地图",
            "",
            "*: 相机模式",
            "",
            "2 / 4 / 6 / 8 / 方向键:",
            "上 / 下 / 左 / 右",
            "",
            "左软键 / 中键 / 5:",
            "选择",
            "",
            "右软键:",
            "返回"
        };

    /**
     * Marker at 0, settings items at 1 to 8, language names at 9 to 13, and no/yes at 14 and 15.
     * Entries 3 to 8 equal menuTitles 7 to 12, an offset of four. For example, 关于游戏 is at 4 here
     * and at 8 there, so moving an index between these two tables needs that shift.
     */
    public static  final String[] subMenuLabels = {
            "未找到sub menu",
            "声音",
            "震动",
            "重置",
            "关于游戏",
            "配合",
            "控制",
            "游戏进度",
            "试玩版",

            "中文",
            "francais",
            "deutsh",
            "Italiano",
            "expanol",

            "否",
            "是",
        };

    
    /**
     * Soft-key labels, with a marker at index 0. Yes is 1 and no is 2 here, the reverse of the
     * no/yes order in ingameMenuItems (13, 14) and subMenuLabels (14, 15).
     */
    public static final String[] buttonLabels = {
            "未找到SOFT_KEY_PIC",
        "是",
        "否",
        "选择",
        "瞄准",
        "退出",
        "返回",
        "暂停",
        "继续",
        "抛",
        "取消瞄准",
        "回溯",
    };
    
    
    // explains how medals are awarded and how puzzles and bonus rooms unlock
    public static final String[] badgeRewardText =
        {   
        "每次解开谜题会得到奖牌：",
        "铜牌，银牌或金牌。",
        "",
        "",
        "你无需解开游戏中所有谜题。",
        "完成一个课程，",
        "这个课程对应的谜题会解锁。",
        "如果长时间无法解开谜题，",
        "尝试其他谜题吧。",
        "",
        "",
        "每个区域的奖励房间 – ",
        "一个有趣的特殊玩法房间 –",
        "在本区获至少一枚金牌后解锁"
        };


    /**
     * One-element confirmation for clearing saved progress. The comma after the only element adds
     * nothing, so the length is 1 and the text is read from index 0.
     */
    public  static  final String[] clearSaveConfirmText =
        {
            "是否要清除保存的进度？",
        };

    // texts built during class initialization but never stored or used
    static {
        (new String[1])[0] = "getMenuItemTexture未找到";

        String[] trialVersionText = {
                "试玩版只能尝试第一个区域的关卡。",
                "购买完整版本开启总共56个关卡，",
                "包括特殊的奖励房间。",
                "",
                "",
                "杀手机器人！",
                "",
                "炸弹！",
                "",
                "危险化学品！",
                "",
                "还有其他各种各样有趣的物品！"
        };

        String[] controlsText = {
                "CONTROLS_TEXT未找到",
                "欢迎进入教程，让我们开始吧！",
                "使用方向键走到箭头处…",
                "…走回到另外一个箭头处。",
                "很好。让我们试试跳跃。",
                "跑到平台边缘跳跃过去。",
                "非常好！",
                "让我们再来一次…",
                "现在跳下平台…",
                "救生员可以从任何高度跳下。",
                "走到梯子处按 上/2键 爬上去。",
                "好的，让我们和受困者见见面！",
                "这种受困者叫做“受惊者”",
                "这种受困者叫做“尖叫者”",
                "这种受困者叫做“滑稽者”",
                "现在我们开始学习举起和抛出。",
                "按 上/2键 拿起灭火器。"
        };
    }

}
